/*
 * Bundles the app name, quiet hours, caps and stop conditions into one serializable record of
 * nested objects.
 */
package com.fast.voicevpn.notifications

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The caps property's JSON key matches its name, so it needs no SerialName.
 */
@Serializable
data class Meta(
    @SerialName("app_name")
    val appName: String,
    @SerialName("quiet_hours")
    val quietHours: QuietHours,
    val caps: Caps,
    @SerialName("stop_conditions")
    val stopConditions: StopConditions
)
