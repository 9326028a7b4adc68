/*
 * Writes the server name given at construction as the selected server each time save is called.
 */
package com.fast.voicevpn.component

import com.fast.voicevpn.db.dao.StateDao

class SelectedServerNameSaver(
    private val stateDao: StateDao,
    private val nameToSave: String,
) {
    suspend fun save() {
        stateDao.setSelectedServerName(nameToSave)
    }
}
