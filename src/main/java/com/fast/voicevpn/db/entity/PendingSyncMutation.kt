/*
 * Room entity for a queue of pending sync mutations. Each row names a table, an optional local
 * reference or remote id, an operation and a payload, plus retry bookkeeping.
 */
package com.fast.voicevpn.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * attemptCount starts at 0 and lastAttemptAt stays null until an attempt is written back, while
 * createdAt is taken at construction.
 */
@Entity(tableName = "pending_sync_mutations")
data class PendingSyncMutation(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "table_name") val tableName: String,
    @ColumnInfo(name = "local_ref") val localRef: String? = null,
    @ColumnInfo(name = "remote_id") val remoteId: String? = null,
    val operation: String,
    @ColumnInfo(name = "payload_json") val payloadJson: String? = null,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "last_attempt_at") val lastAttemptAt: Long? = null,
    @ColumnInfo(name = "attempt_count") val attemptCount: Int = 0
)
