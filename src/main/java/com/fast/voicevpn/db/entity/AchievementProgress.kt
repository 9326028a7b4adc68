package com.fast.voicevpn.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * SQLite allows many NULLs in a unique index, so rows without a remote id never clash. Two rows
 * with the same remote id do.
 */
@Entity(
  tableName = "achievements",
  indices = [
    Index(value = ["ps_remote_id"], unique = true),
    Index(value = ["ps_updated_at"]),
  ],
)
/**
 * An id of 0 lets Room assign the key on insert.
 */
data class AchievementProgress(
  @PrimaryKey(autoGenerate = true) val id: Long = 0L,
  val achievementId: String,
  val unlockedAt: Long,
  val extraJson: String? = null,

  @ColumnInfo(name = "ps_remote_id") val psRemoteId: String? = null,
  @ColumnInfo(name = "ps_updated_at") val psUpdatedAt: Long? = System.currentTimeMillis(),
  val psIsDeleted: Boolean = false,
)
