/*
 * Room maps each State to one row of a key-value table, where a key can hold text, a whole number,
 * or both, plus sync columns.
 */
package com.fast.voicevpn.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Only one row may hold each key; a duplicate insert meets the DAO's conflict strategy.
 */
@Entity(
    tableName = "states",
    indices = [Index(value = ["key"], unique = true)]
)
data class State(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val key: String,
    @ColumnInfo(name = "str_value") val strValue: String? = null,
    @ColumnInfo(name = "int_value") val intValue: Long? = null,
    @ColumnInfo(name = "updated_at") val updatedAt: Long? = null,
    @ColumnInfo(name = "ps_remote_id") val psRemoteId: String? = null,              // Row ID from backend
    @ColumnInfo(name = "ps_updated_at") val psUpdatedAt: Long? = System.currentTimeMillis(),        // Epoch millis
    @ColumnInfo(name = "ps_is_deleted") val psIsDeleted:Boolean =false,
)
