/*
 * Holds two JSON-decoded stop flags, both required since neither has a default.
 */
package com.fast.voicevpn.notifications

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StopConditions(
    @SerialName("on_app_open") val onAppOpen: Boolean,
    @SerialName("on_user_opt_out") val onUserOptOut: Boolean,
)
