/*
 * Holds the quiet window's start and end as "HH:mm" text.
 */
package com.fast.voicevpn.notifications

import kotlinx.serialization.Serializable

@Serializable
data class QuietHours(
    val from: String,
    val to: String
)
