/*
 * Closes the current session in SessionStatsTracker, tagged "recovered_after_crash", with null
 * data.
 */
package com.fast.voicevpn.activity

import com.fast.voicevpn.service.SessionStatsTracker

internal suspend fun recoveredAfterCrash() {
    SessionStatsTracker.finish(
        "recovered_after_crash",
        null,
    )
}
