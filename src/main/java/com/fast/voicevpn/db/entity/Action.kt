/*
 * Room entity for the actions table: each row holds a timestamp and a type string, with optional
 * JSON extras.
 */
package com.fast.voicevpn.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
  tableName = "actions",
  indices = [
    Index(value = ["ps_remote_id"], unique = true),
    Index(value = ["ps_updated_at"]),
  ],
)
/**
 * The default id of 0 lets Room assign the key on insert. psUpdatedAt defaults to the current time
 * when the object is created.
 */
data class Action(
  @PrimaryKey(autoGenerate = true) val id: Long = 0L,
  val timestamp: Long,
  val type: String,
  @ColumnInfo(name = "extra_json") val extraJson: String? = null,

  @ColumnInfo(name = "ps_remote_id") val psRemoteId: String? = null,
  @ColumnInfo(name = "ps_updated_at") val psUpdatedAt: Long? = System.currentTimeMillis(),
  @ColumnInfo(name = "ps_is_deleted") val psIsDeleted: Boolean = false,
)
