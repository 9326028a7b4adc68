package com.fast.voicevpn.achievement

/**
 * One entry of assets/achievements.json as AchievementTracker reads it. type is "counter" or
 * "boolean"; the achievement unlocks once the metric's value reaches target.
 */
data class AchievementDefinition(
    val id: String,
    val metric: String,
    val target: Int,
    val type: String,
    val title: String,
    val reward: RewardData?
)
