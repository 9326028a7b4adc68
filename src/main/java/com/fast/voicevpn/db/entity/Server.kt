package com.fast.voicevpn.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows at most one row per vlessLink; id 0 lets Room generate the key on
 * insert.
 */
@Entity(
    tableName = "servers",
    indices = [Index(value = ["vlessLink"], unique = true)]
)
data class Server(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val hostname: String,
    val countryCode: String,
    val name: String,
    val accessType: String? = null,
    val vlessLink: String,         // raw VLESS URI
    val lastLatencyMs: Int? = null,
    val updatedAt: Long? = null,
    val psRemoteId: String? = null,              // Server ID from backend
    val psUpdatedAt: Long? = System.currentTimeMillis(),        // Epoch millis
    val psIsDeleted:Boolean =false,

)
