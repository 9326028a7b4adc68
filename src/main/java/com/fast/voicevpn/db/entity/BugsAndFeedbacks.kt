/*
 * Room entity for the bugs_and_feedbacks table, one row per user entry holding a timestamp,
 * rating, text, kind (default "feedback") and optional JSON payload. It also carries a submitted
 * flag and the ps_ columns for remote id, update time and soft deletion.
 */
package com.fast.voicevpn.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique ps_remote_id index stops two rows sharing a remote id, while any number of rows may
 * leave it NULL.
 */
@Entity(
    tableName = "bugs_and_feedbacks",
    indices = [Index(value = ["ps_remote_id"], unique = true), Index(value = ["ps_is_deleted"])]
)
/**
 * psUpdatedAt takes the clock value when the object is built, and copy() keeps the old value
 * unless one is passed.
 */
data class BugsAndFeedbacks(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val rating: Int,
    val text: String,
    val kind: String = "feedback",
    @ColumnInfo(name = "payload_json") val payloadJson: String? = null,
    @ColumnInfo(name = "is_submitted") val isSubmitted: Boolean = false,
    @ColumnInfo(name = "ps_remote_id") val psRemoteId: String? = null,
    @ColumnInfo(name = "ps_updated_at") val psUpdatedAt: Long? = System.currentTimeMillis(),
    @ColumnInfo(name = "ps_is_deleted") val psIsDeleted: Boolean = false
)
