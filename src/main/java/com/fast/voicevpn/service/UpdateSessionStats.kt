/*
 * Each second while running, feeds stats entries 1 and 3 to SessionStatsTracker when at least four
 * exist.
 */
package com.fast.voicevpn.service

import kotlinx.coroutines.delay

internal suspend fun TProxyService.updateSessionStats() {
    while (this.isRunning) {
        TProxyService.stats?.takeIf { it.size >= 4 }?.let { stats ->
            SessionStatsTracker.update(stats[1], stats[3])
        }
        delay(1_000)
    }
}
