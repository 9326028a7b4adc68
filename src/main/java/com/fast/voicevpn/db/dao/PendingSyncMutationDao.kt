package com.fast.voicevpn.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.fast.voicevpn.db.entity.PendingSyncMutation

@Dao
interface PendingSyncMutationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(mutation: PendingSyncMutation): Long

    @Query(
        """
        SELECT * FROM pending_sync_mutations
        ORDER BY createdAt ASC
        LIMIT :limit
        """,
    )
    suspend fun getOldest(limit: Int = 50): List<PendingSyncMutation>

    /**
     * Reads the oldest [limit] mutations, records an attempt on each of them
     * with the same timestamp via [markAttempt], and returns them.
     */
    @Transaction
    suspend fun popBatch(limit: Int = 50): List<PendingSyncMutation> {
        // Read and updates share one transaction; an empty table yields an empty list and no
        // updates.
        val batch = getOldest(limit)
        val now = System.currentTimeMillis()
        batch.forEach { markAttempt(it.id, now) }
        // Returned items carry attemptCount and lastAttemptAt as read before
        // markAttempt ran.
        return batch
    }

    @Query(
        """
        UPDATE pending_sync_mutations
        SET attemptCount = attemptCount + 1, lastAttemptAtEpochMillis = :attemptAt
        WHERE id = :id
        """,
    )
    suspend fun markAttempt(id: Long, attemptAt: Long)

    /**
     * Deleting an absent id changes nothing.
     */
    @Query("DELETE FROM pending_sync_mutations WHERE id = :id")
    suspend fun delete(id: Long)
}
