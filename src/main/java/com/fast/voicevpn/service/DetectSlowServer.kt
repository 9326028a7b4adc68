/*
 * Judges whether the current server is slow by watching received traffic for a window of seconds.
 * If traffic stays under the threshold for a paid or trial user, it logs to Crashlytics and shows
 * a server-problem notification. slowServerDetectionState works as an ownership token, compared by
 * identity at each step, so a newer or cleared state ends this run without touching it. Each exit
 * that still owns the state sets it to null.
 */
package com.fast.voicevpn.service

import android.os.Bundle
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.notifications.ServerSwitchNotificationService
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.delay

internal suspend fun TProxyService.detectSlowServer(
    windowSeconds: Int,
    state: TProxyService.SlowServerDetectionState,
    thresholdBytes: Long,
) {
    var hasReadableStats = false
    var rxDelta = 0L

    // Sample received traffic once per second; enough traffic means the server is not slow.
    repeat(windowSeconds) {
        delay(1_000)
        if (!this.isRunning || this.slowServerDetectionState !== state) return

        TProxyService.stats?.takeIf { it.size >= 4 }?.let { stats ->
            hasReadableStats = true
            // Measures entry 3 against the baseline, floored at zero: a baseline of 5000 and a
            // reading of 4800 give 0, not -200.
            rxDelta = (stats[3] - state.baselineRx).coerceAtLeast(0L)
            if (rxDelta >= thresholdBytes) {
                this.slowServerDetectionState = null
                return
            }
        }
    }

    if (!this.isRunning || this.slowServerDetectionState !== state) return
    // Stats never had four entries during the window, so there is nothing to judge.
    if (!hasReadableStats) {
        this.slowServerDetectionState = null
        return
    }
    // A notification for another reason is already showing, so this detection is dropped.
    if (ServerSwitchNotificationService.isActive() &&
        ServerSwitchNotificationService.currentReason() != "slow_server"
    ) {
        this.slowServerDetectionState = null
        return
    }

    val subscriptionUntil = DBManager.stateDao.getSubscriptionUntilDate()
    val paidOrTrialActive = subscriptionUntil > System.currentTimeMillis() || this.allowedMinutes > 0
    if (!paidOrTrialActive) {
        this.slowServerDetectionState = null
        return
    }

    val detectionInterval = System.currentTimeMillis() - state.startedAt
    val extra = Bundle().apply {
        putString("server_name", state.serverName)
        putString("reason", "slow_server")
        state.region?.let { putString("region", it) }
        state.networkType?.let { putString("network_type", it) }
        putLong("traffic_delta", rxDelta)
        putLong("detection_ms", detectionInterval)
    }
    FirebaseCrashlytics.getInstance().log(
        "slow_server_detected server=${state.serverName} " +
            "region=${state.region ?: "unknown"} " +
            "delta=$rxDelta detection_ms=$detectionInterval " +
            "network=${state.networkType ?: "unknown"}",
    )
    ServerSwitchNotificationService.showServerProblemNotification(
        applicationContext,
        state.serverName,
        "slow_server",
        extra,
    )
    this.slowServerDetectionState = null
}
