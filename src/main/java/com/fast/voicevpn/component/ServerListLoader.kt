/*
 * Suspends to fetch the list of servers returned by the DAO's getAll.
 */
package com.fast.voicevpn.component

import com.fast.voicevpn.db.dao.ServerDao
import com.fast.voicevpn.db.entity.Server

class ServerListLoader(
    private val serverDao: ServerDao,
) {
    suspend fun load(): List<Server> = serverDao.getAll()
}
