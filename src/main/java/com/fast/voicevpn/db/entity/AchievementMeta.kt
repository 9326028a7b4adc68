/*
 * Room entity for the achievements_meta table, keyed by a caller-supplied String id, with optional
 * extra_json text. psUpdatedAt defaults to the clock time when each instance is built.
 */
package com.fast.voicevpn.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "achievements_meta")
data class AchievementMeta(
  @PrimaryKey val id: String,
  @ColumnInfo(name = "extra_json") val extraJson: String? = null,

  @ColumnInfo(name = "ps_remote_id") val psRemoteId: String? = null,
  @ColumnInfo(name = "ps_updated_at") val psUpdatedAt: Long? = System.currentTimeMillis(),
  @ColumnInfo(name = "ps_is_deleted") val psIsDeleted: Boolean = false,
)
