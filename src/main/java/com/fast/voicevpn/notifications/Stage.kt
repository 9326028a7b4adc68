/*
 * Describes one notification stage decoded from JSON, mapping snake_case keys to properties and
 * holding its Variant list.
 */
package com.fast.voicevpn.notifications

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any key is absent.
 */
@Serializable
data class Stage(
    val id: String,
    val description: String,
    @SerialName("delay_hours_since_last_open") val delayHoursSinceLastOpen: Long,
    @SerialName("min_inactive_hours_before_firing") val minInactiveHoursBeforeFiring: Int,
    @SerialName("credits_reward") val creditsReward: Int,
    @SerialName("final_in_cycle") val finalInCycle: Boolean,
    val variants: List<Variant>,
)
