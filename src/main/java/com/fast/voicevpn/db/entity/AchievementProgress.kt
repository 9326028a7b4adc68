/*
 * Room entity for achievement_progress rows. Each row records an achievement_id and its unlock
 * time, plus optional JSON and ps_* fields.
 */
package com.fast.voicevpn.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * ps_remote_id is unique, so no two rows can share one non-null remote id, though SQLite still
 * allows many NULLs. ps_updated_at is indexed for lookups by that time.
 */
@Entity(
  tableName = "achievement_progress",
  indices = [
    Index(value = ["ps_remote_id"], unique = true),
    Index(value = ["ps_updated_at"]),
  ],
)
data class AchievementProgress(
  @PrimaryKey(autoGenerate = true) val id: Long = 0L,
  @ColumnInfo(name = "achievement_id") val achievementId: String,
  @ColumnInfo(name = "unlocked_at") val unlockedAt: Long,
  @ColumnInfo(name = "extra_json") val extraJson: String? = null,

  @ColumnInfo(name = "ps_remote_id") val psRemoteId: String? = null,
  @ColumnInfo(name = "ps_updated_at") val psUpdatedAt: Long? = System.currentTimeMillis(),
  @ColumnInfo(name = "ps_is_deleted") val psIsDeleted: Boolean = false,
)
