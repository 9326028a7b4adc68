/*
 * Suspends to fetch the selected server name from the state DAO, which may return null.
 */
package com.fast.voicevpn.component

import com.fast.voicevpn.db.dao.StateDao

class SelectedServerNameLoader(
    private val stateDao: StateDao,
) {
    suspend fun load(): String? = stateDao.getSelectedServerName()
}
