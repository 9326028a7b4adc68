/*
 * Private wrapper around SessionStatsTracker.restoreFromState that returns its snapshot or null.
 */
package com.fast.voicevpn.activity

import com.fast.voicevpn.service.SessionStatsTracker

/**
 * Same restore call as [restoreStatsSnapshot]; suspends until it completes.
 */
private suspend fun restoreSnapshotFromState(): SessionStatsTracker.Snapshot? {
    return SessionStatsTracker.restoreFromState()
}
