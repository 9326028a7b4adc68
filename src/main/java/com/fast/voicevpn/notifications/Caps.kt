/*
 * Carries three integer limits on notifications and free credits, read from snake_case JSON keys.
 */
package com.fast.voicevpn.notifications

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every key is required when decoding, since no property has a default value.
 */
@Serializable
data class Caps(
    @SerialName("max_notifications_per_7_days")
    val maxNotificationsPer7Days: Int,
    @SerialName("max_notifications_per_30_days")
    val maxNotificationsPer30Days: Int,
    @SerialName("max_free_credits_per_30_days")
    val maxFreeCreditsPer30Days: Int
)
