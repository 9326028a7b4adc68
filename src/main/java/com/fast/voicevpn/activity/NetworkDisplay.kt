/*
 * Module-internal value pairing a display label with an SSID string.
 */
package com.fast.voicevpn.activity

internal data class NetworkDisplay(
    val label: String,
    val ssid: String
)
