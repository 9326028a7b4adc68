/*
 * Suspends to read the selected server name through the state DAO, which may return null.
 */
package com.fast.voicevpn.component

import com.fast.voicevpn.db.dao.StateDao

class CurrentServerNameLoader(
    private val stateDao: StateDao,
) {
    suspend fun load(): String? = stateDao.getSelectedServerName()
}
