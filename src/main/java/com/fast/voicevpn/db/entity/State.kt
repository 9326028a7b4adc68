package com.fast.voicevpn.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "state",
    indices = [Index(value = ["key"], unique = true)]
)
data class State(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val key: String,
    val strValue: String? = null,
    val intValue: Long? = null,
    val updatedAt: Long? = null,
    val psRemoteId: String? = null,              // Server ID from backend
    val psUpdatedAt: Long? = System.currentTimeMillis(),        // Epoch millis
    val psIsDeleted:Boolean =false,
)
