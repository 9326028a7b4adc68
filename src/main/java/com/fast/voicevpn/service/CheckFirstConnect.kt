/*
 * After a 30-second wait, if still running, hands stats entries 1 and 3, or zero when absent, to
 * connection analytics.
 */
package com.fast.voicevpn.service

import kotlinx.coroutines.delay

internal suspend fun TProxyService.checkFirstConnect() {
    delay(30_000)
    if (!this.isRunning) return

    val stats = TProxyService.stats
    val txBytes = stats?.getOrNull(1) ?: 0L
    val rxBytes = stats?.getOrNull(3) ?: 0L
    this.connectionAnalytics.checkFirstConnectSuccess(txBytes, rxBytes, this.isRunning)
}
