/*
 * Wraps SessionStatsTracker.restoreFromState for callers in the activity package.
 */
package com.fast.voicevpn.activity

import com.fast.voicevpn.service.SessionStatsTracker

/**
 * Suspends until the tracker's snapshot is rebuilt from saved state.
 */
internal suspend fun restoreStatsSnapshot(): SessionStatsTracker.Snapshot? {
    return SessionStatsTracker.restoreFromState()
}
