package com.fast.voicevpn.achievement

/**
 * The "reward" object of an achievement: credits shown in the unlock notification, and points.
 */
data class RewardData(
    val credits: Int,
    val points: Int
)
