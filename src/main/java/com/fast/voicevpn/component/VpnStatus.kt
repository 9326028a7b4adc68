/*
 * Three named connection states, used as a single VPN status value.
 */
package com.fast.voicevpn.component

enum class VpnStatus {
    Disconnected,
    Connecting,
    Connected
}
