/*
 * Private lookup of a stored server by exact name through the server DAO, suspending for the
 * query.
 */
package com.fast.voicevpn.activity

import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.Server

/**
 * Returns null when no stored server matches the given name.
 */
private suspend fun findServerByName(selected: String): Server? {
    return DBManager.serverDao.findByName(selected)
}
