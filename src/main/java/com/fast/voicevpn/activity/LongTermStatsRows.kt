/*
 * Renders all-time usage rows from long-term stats. When the stats are null it falls back to zero
 * durations and byte counts, to dashes, or to the current server name.
 */
package com.fast.voicevpn.activity

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.LongTermStatsRows(
    longTermStats: LongTermStats?,
    serverName: MutableState<String>,
) {
    StatRow("Total VPN time", formatDuration(longTermStats?.totalTimeMs ?: 0L))
    StatRow("Total traffic", formatBytes(longTermStats?.totalBytes ?: 0L))
    StatRow("Most used net", longTermStats?.mostUsedNetwork ?: "—")
    // Null stats show the server currently on screen instead.
    StatRow("Most used server", longTermStats?.mostUsedServer ?: serverName.value)
    StatRow(
        "30-day avg",
        longTermStats?.let { formatBytes(it.avg30DayBytesPerDay) + " / day" } ?: "—",
    )
}
