/*
 * Holds a title and body string pair that kotlinx.serialization can encode and decode.
 */
package com.fast.voicevpn.notifications

import kotlinx.serialization.Serializable

@Serializable
data class Variant(
    val title: String,
    val body: String,
)
