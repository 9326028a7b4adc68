/*
 * Room maps each Session to one row of the sessions table, recording the server name, start and
 * end times, bytes sent and received, optional disconnect details and the same ps-prefixed sync
 * columns as the other entities.
 */
package com.fast.voicevpn.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only serverName and startedAt must be given; endedAt and error fields stay null and byte counts
 * 0 until set.
 */
@Entity(tableName = "sessions")
data class Session(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "server_name") val serverName: String,
    @ColumnInfo(name = "started_at") val startedAt: Long,                      // System.currentTimeMillis()
    @ColumnInfo(name = "ended_at") val endedAt: Long? = null,
    @ColumnInfo(name = "bytes_up") val bytesUp: Long = 0,
    @ColumnInfo(name = "bytes_down") val bytesDown: Long = 0,
    // Optional extras
    @ColumnInfo(name = "disconnect_reason") val disconnectReason: String? = null,
    @ColumnInfo(name = "error_code") val errorCode: String? = null,
    @ColumnInfo(name = "extra_json") val extraJson: String? = null,
    @ColumnInfo(name = "ps_remote_id") val psRemoteId: String? = null,              // Row ID from backend
    @ColumnInfo(name = "ps_updated_at") val psUpdatedAt: Long? = System.currentTimeMillis(),        // Epoch millis
    @ColumnInfo(name = "ps_is_deleted") val psIsDeleted:Boolean =false,
)
