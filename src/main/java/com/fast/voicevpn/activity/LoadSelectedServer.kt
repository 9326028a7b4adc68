/*
 * Loads the stored selected server name into state and, when no live session snapshot exists,
 * fills the shown server name and country from its database record.
 */
package com.fast.voicevpn.activity

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.fast.voicevpn.service.SessionStatsTracker

internal suspend fun loadSelectedServer(
    selectedServerName: MutableState<String?>,
    snapshot: State<SessionStatsTracker.Snapshot?>,
    serverName: MutableState<String>,
    serverCountry: MutableState<String>,
) {
    val name = com.fast.voicevpn.db.DBManager.stateDao.getSelectedServerName()
    selectedServerName.value = name
    if (name == null || snapshot.value != null) return

    val server = com.fast.voicevpn.db.DBManager.serverDao.findByName(name)
    // An unmatched name is still shown, and the country then becomes empty.
    serverName.value = server?.name ?: name
    serverCountry.value = server?.countryCode.orEmpty()
}
