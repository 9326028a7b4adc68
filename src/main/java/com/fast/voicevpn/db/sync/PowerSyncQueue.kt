/*
 * Wraps the pending-mutation DAO as a queue of changes to push to the backend. enqueue builds a
 * row from its arguments, and the batch calls read rows back through the DAO. delete removes a row
 * by its id.
 */
package com.fast.voicevpn.db.sync

import com.fast.voicevpn.db.dao.PendingSyncMutationDao
import com.fast.voicevpn.db.entity.PendingSyncMutation

/**
 * Helper for enqueueing local mutations that need to be pushed to the remote backend.
 */
class PowerSyncQueue(
    private val pendingDao: PendingSyncMutationDao
) {
    /**
     * The value string is what gets stored in the mutation's operation column.
     */
    enum class Operation(val value: String) {
        INSERT("insert"),
        UPDATE("update"),
        DELETE("delete")
    }

    suspend fun enqueue(
        tableName: String,
        localRef: String,
        remoteId: String?,
        operation: Operation,
        payloadJson: String? = null
    ): Long {
        val mutation = PendingSyncMutation(
            tableName = tableName,
            localRef = localRef,
            remoteId = remoteId,
            operation = operation.value,
            payloadJson = payloadJson
        )
        // Returns the DAO insert result, which callers can later pass to delete.
        return pendingDao.insert(mutation)
    }

    /**
     * The default limit is 50, the same as popBatch.
     */
    suspend fun peekBatch(limit: Int = 50): List<PendingSyncMutation> =
        pendingDao.getOldest(limit)

    suspend fun popBatch(limit: Int = 50): List<PendingSyncMutation> =
        pendingDao.popBatch(limit)

    suspend fun delete(id: Long) {
        pendingDao.delete(id)
    }
}
