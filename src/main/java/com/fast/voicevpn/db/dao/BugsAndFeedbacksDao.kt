/*
 * Room DAO that saves feedback rows, replacing any row with the same id, and fetches one
 * unsubmitted draft of a given kind.
 */
package com.fast.voicevpn.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fast.voicevpn.db.entity.BugsAndFeedbacks

@Dao
interface BugsAndFeedbacksDao {
    /**
     * REPLACE overwrites an existing row that has the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(feedback: BugsAndFeedbacks): Long

    @Query("SELECT * FROM bugs_and_feedbacks WHERE is_submitted = 0 AND kind = :kind LIMIT 1")
    suspend fun getDraftByKind(kind: String): BugsAndFeedbacks?
}
