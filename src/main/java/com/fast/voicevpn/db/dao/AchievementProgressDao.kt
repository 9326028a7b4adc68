/*
 * Declares Room access to achievement_progress: an insert that replaces a conflicting row and
 * returns its rowid, a read of all rows, and a lookup by achievement_id that yields null when
 * absent.
 */
package com.fast.voicevpn.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fast.voicevpn.db.entity.AchievementProgress

@Dao
interface AchievementProgressDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(achievementProgress: AchievementProgress): Long

    @Query("SELECT * FROM achievement_progress")
    suspend fun getAll(): List<AchievementProgress>


    @Query("SELECT * FROM achievement_progress WHERE achievement_id = :id LIMIT 1")
    suspend fun getById(id: String): AchievementProgress?
}
