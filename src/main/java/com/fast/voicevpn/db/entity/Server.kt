/*
 * Room maps each Server to one row of the servers table: host, country, name, VLESS link, latency,
 * and ps-prefixed sync columns with a soft-delete flag.
 */
package com.fast.voicevpn.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Two rows cannot share one vless_link; a duplicate insert meets the DAO's conflict strategy.
 */
@Entity(
    tableName = "servers",
    indices = [Index(value = ["vless_link"], unique = true)]
)
/**
 * psUpdatedAt takes the clock reading at the moment each Server is built in code, not when it is
 * saved.
 */
data class Server(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val hostname: String,
    @ColumnInfo(name = "country_code") val countryCode: String,
    val name: String,
    @ColumnInfo(name = "access_type") val accessType: String? = null,
    @ColumnInfo(name = "vless_link") val vlessLink: String,         // raw VLESS URI
    @ColumnInfo(name = "last_latency_ms") val lastLatencyMs: Int? = null,
    @ColumnInfo(name = "updated_at") val updatedAt: Long? = null,
    @ColumnInfo(name = "ps_remote_id") val psRemoteId: String? = null,              // Server ID from backend
    @ColumnInfo(name = "ps_updated_at") val psUpdatedAt: Long? = System.currentTimeMillis(),        // Epoch millis
    @ColumnInfo(name = "ps_is_deleted") val psIsDeleted:Boolean =false,

)
