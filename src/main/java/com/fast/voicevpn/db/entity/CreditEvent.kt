/*
 * Room entity for the credit_events table, where each row records one balance change: its delta,
 * the balance after it, category, kind, origin, an optional dedup key and JSON payload. The ps_
 * columns hold a remote id, update time and soft-delete flag.
 */
package com.fast.voicevpn.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique dedup_key index rejects a second row with the same non-null key, and NULL keys never
 * collide.
 */
@Entity(
    tableName = "credit_events",
    indices = [
        Index(value = ["dedup_key"], unique = true),
        Index(value = ["kind"]),
        Index(value = ["category"]),
        Index(value = ["ps_remote_id"], unique = true),
        Index(value = ["kind", "category"])
    ]
)
/**
 * Both the delta and the resulting balance are stored, for example a balance of 10 with delta -3
 * gives balanceAfter 7. Nothing here checks that the two agree.
 */
data class CreditEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val delta: Int,
    @ColumnInfo(name = "balance_after") val balanceAfter: Int,
    val category: String,
    val kind: String,
    val origin: String,
    @ColumnInfo(name = "dedup_key") val dedupKey: String? = null,
    @ColumnInfo(name = "payload_json") val payloadJson: String? = null,
    @ColumnInfo(name = "ps_remote_id") val psRemoteId: String? = null,
    @ColumnInfo(name = "ps_updated_at") val psUpdatedAt: Long? = System.currentTimeMillis(),
    @ColumnInfo(name = "ps_is_deleted") val psIsDeleted: Boolean = false
)
