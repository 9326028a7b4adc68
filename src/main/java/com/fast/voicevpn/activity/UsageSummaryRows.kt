/*
 * Renders today's, weekly, monthly and average usage rows from a usage summary. Byte rows show a
 * dash when the summary is null, while duration rows show zero.
 */
package com.fast.voicevpn.activity

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.UsageSummaryRows(usageSummary: UsageSummary?) {
    // Sums download and upload into one figure.
    StatRow(
        "Today",
        usageSummary?.let { formatBytes(it.todayDownload + it.todayUpload) + " total" } ?: "—",
    )
    StatRow("VPN time", formatDuration(usageSummary?.todayDurationMs ?: 0L))
    StatRow(
        "Last 7 days",
        usageSummary?.let { formatBytes(it.last7DaysBytes) + " total" } ?: "—",
    )
    StatRow(
        "Avg per day",
        usageSummary?.let { formatBytes(it.avgPerDayBytes) } ?: "—",
    )
    StatRow("Avg session", formatDuration(usageSummary?.avgSessionDurationMs ?: 0L))
    StatRow(
        "This month",
        usageSummary?.let { formatBytes(it.thisMonthBytes) } ?: "—",
    )
}
