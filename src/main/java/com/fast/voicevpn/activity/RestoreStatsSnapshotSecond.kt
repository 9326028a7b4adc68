package com.fast.voicevpn.activity

import com.fast.voicevpn.service.SessionStatsTracker

/**
 * Same restore call as the first variant; suspends until it completes.
 */
private suspend fun restoreStatsSnapshotSecond(): SessionStatsTracker.Snapshot? {
    return SessionStatsTracker.restoreFromState()
}
