/*
 * Renders the connection status row, green when running and gray otherwise, followed by the
 * network and server labels passed in already formatted.
 */
package com.fast.voicevpn.activity

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun ColumnScope.VpnStatusRows(
    networkLabel: String,
    serverLabel: String,
    isRunning: MutableState<Boolean>,
) {
    StatRow(
        "VPN Status",
        if (isRunning.value) "Connected (Safe)" else "Disconnected (Not safe)",
        if (isRunning.value) Color.Green else Color.Gray,
    )
    StatRow("Network", networkLabel)
    StatRow("Server", serverLabel)
}
