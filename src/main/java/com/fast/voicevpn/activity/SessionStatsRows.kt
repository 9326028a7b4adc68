/*
 * Renders session rows in one of three modes: live tracker figures plus speed state while a
 * session runs, the last stored session when idle, or dashes when neither exists. The last-session
 * mode also reads the country code from the view model and the network type from the session's
 * extra JSON.
 */
package com.fast.voicevpn.activity

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.fast.voicevpn.db.entity.Session
import com.fast.voicevpn.service.SessionStatsTracker

@Composable
internal fun ColumnScope.SessionStatsRows(
    currentSnapshot: SessionStatsTracker.Snapshot?,
    lastSession: Session?,
    viewModel: StatsViewModel,
    currentDownloadSpeed: MutableState<Long>,
    currentUploadSpeed: MutableState<Long>,
    peakDownloadSpeed: MutableState<Long>,
    peakUploadSpeed: MutableState<Long>,
) {
    if (currentSnapshot != null) {
        val now = System.currentTimeMillis()
        // The duration is computed from the wall clock at composition, so it changes only when
        // this recomposes.
        StatRow("Duration", formatDuration(now - currentSnapshot.startedAt))
        StatRow("Download", formatBytes(currentSnapshot.lastRxBytes))
        StatRow("Upload", formatBytes(currentSnapshot.lastTxBytes))
        StatRow(
            "Current speed",
            "${formatBitrate(currentDownloadSpeed.value)} ↓ / ${formatBitrate(currentUploadSpeed.value)} ↑",
        )
        StatRow(
            "Peak speed",
            "${formatBitrate(peakDownloadSpeed.value)} ↓ / ${formatBitrate(peakUploadSpeed.value)} ↑",
        )
    } else {
        if (lastSession != null) {
            // A session with no end time ends at its start, which gives zero duration.
            // coerceAtLeast also turns an end before the start into zero.
            val endedAt = lastSession.endedAt ?: lastSession.startedAt
            val durationMs = (endedAt - lastSession.startedAt).coerceAtLeast(0L)
            val lastSessionCountryCode = viewModel.lastSessionCountryCode.orEmpty()
            // For example, server "A" with country "DE" gives "A · DE". A blank country leaves
            // just the name, and having neither shows "Unknown".
            val serverLabel = listOfNotNull(
                lastSession.serverName,
                lastSessionCountryCode.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            StatRow("Duration", formatDuration(durationMs))
            StatRow("Download", formatBytes(lastSession.bytesDown))
            StatRow("Upload", formatBytes(lastSession.bytesUp))
            StatRow("Started", formatDateTime(lastSession.startedAt))
            StatRow("Ended", formatDateTime(endedAt))
            StatRow("Server", serverLabel.ifBlank { "Unknown" })
            val networkType = parseNetworkType(lastSession.extraJson)
            val networkLabel = networkType?.let { formatNetworkLabel(it) }
            // The network row is omitted when the type can't be parsed.
            if (networkLabel != null) {
                StatRow("Network", networkLabel)
            }
        } else {
            StatRow("Duration", "—")
            StatRow("Download", "—")
            StatRow("Upload", "—")
        }
    }
}
