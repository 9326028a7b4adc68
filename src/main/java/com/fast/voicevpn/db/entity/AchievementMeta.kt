package com.fast.voicevpn.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * psUpdatedAt is read from the clock each time an instance is built without it.
 */
@Entity(tableName = "achievements_meta")
data class AchievementMeta(
  @PrimaryKey val id: String,
  val extraJson: String? = null,

  val psRemoteId: String? = null,
  val psUpdatedAt: Long? = System.currentTimeMillis(),
  val psIsDeleted: Boolean = false,
)
