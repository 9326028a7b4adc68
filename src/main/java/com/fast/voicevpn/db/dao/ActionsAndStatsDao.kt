/*
 * Room DAO that appends action rows, returning each new row id, and lists every action newest
 * first.
 */
package com.fast.voicevpn.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.fast.voicevpn.db.entity.Action

@Dao
interface ActionsAndStatsDao {
    @Insert
    suspend fun insert(action: Action): Long

    @Query("SELECT * FROM actions ORDER BY timestamp DESC")
    suspend fun getAll(): List<Action>
}
