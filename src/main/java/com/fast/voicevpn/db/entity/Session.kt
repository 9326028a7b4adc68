package com.fast.voicevpn.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * No unique index here, so every insert adds a row; psUpdatedAt defaults to construction time and
 * endedAt stays null until given.
 */
@Entity(tableName = "sessions")
data class Session(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val serverName: String,
    val startedAt: Long,                      // System.currentTimeMillis()
    val endedAt: Long? = null,
    val bytesUp: Long = 0,
    val bytesDown: Long = 0,
    // Optional extras
    val disconnectReason: String? = null,
    val errorCode: String? = null,
    val extraJson: String? = null,
    val psRemoteId: String? = null,              // Server ID from backend
    val psUpdatedAt: Long? = System.currentTimeMillis(),        // Epoch millis
    val psIsDeleted:Boolean =false,
)
