/*
 * Declares Room access to achievements_meta: an insert that fails on a conflicting row and returns
 * its rowid, and a read of all rows.
 */
package com.fast.voicevpn.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fast.voicevpn.db.entity.AchievementMeta

@Dao
interface AchievementMetaDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(achievementMeta: AchievementMeta): Long

    @Query("SELECT * FROM achievements_meta")
    suspend fun getAll(): List<AchievementMeta>
}
