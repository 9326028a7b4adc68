/*
 * Closes any open session record with the given byte counts as a user stop, then clears the
 * session id regardless.
 */
package com.fast.voicevpn.service

import com.fast.voicevpn.db.DBManager

internal suspend fun TProxyService.endStoppedSession(txBytes: Long, rxBytes: Long) {
    currentSessionId?.let { sessionId ->
        DBManager.sessionDao.endSession(
            sessionId,
            txBytes,
            rxBytes,
            "user_stop",
            null
        )
    }
    currentSessionId = null
}
