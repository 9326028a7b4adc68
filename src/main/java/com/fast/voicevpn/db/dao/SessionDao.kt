/*
 * Starts and ends stored sessions on top of storage methods that subclasses supply. Starting a
 * session reads the selected server name from the shared state, records it as last used, builds a
 * small JSON extra, inserts the row and returns it with its new id. Ending a session needs that
 * id: it writes the end time and traffic, then reads the row back.
 */
package com.fast.voicevpn.db.dao

import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.Session

abstract class SessionDao {

    protected abstract suspend fun insertInternal(session: Session): Long

    protected abstract suspend fun getByIdInternal(id: Long): Session?

    protected abstract suspend fun updateEndInternal(
        sessionId: Long,
        endedAt: Long,
        bytesUp: Long,
        bytesDown: Long,
        disconnectReason: String?,
        errorCode: String?,
        extraJson: String?
    )

    abstract suspend fun getAll(): List<Session>

    /** The current time in milliseconds. */
    protected open fun now(): Long = System.currentTimeMillis()

    open suspend fun startSession(initialCredits: Int, networkType: String? = null): Session {
        // "absent" marks that no server is selected, and in that case the last-used name is left
        // unchanged.
        val serverName = DBManager.stateDao.getSelectedServerName() ?: "absent"

        if (serverName != "absent") {
            DBManager.stateDao.setLastUsedServerName(serverName)
        }

        // Double quotes are escaped so the value stays inside its JSON string.
        val safeNet = networkType?.replace("\"", "\\\"")
        val extra = buildString {
            append("{\"initialCredits\":$initialCredits")
            // A null or blank network type is left out, so credits 5 with "wifi" gives
            // {"initialCredits":5,"networkType":"wifi"}.
            if (!safeNet.isNullOrBlank()) append(",\"networkType\":\"$safeNet\"")
            append("}")
        }

        val session = Session(
            serverName = serverName,
            startedAt = now(),
            extraJson = extra
        )
        val id = insertInternal(session)
        // The returned copy carries the id from the insert.
        return session.copy(id = id)
    }

    /**
     * Returns null when no row has this id after the update.
     */
    open suspend fun endSession(
        sessionId: Long,
        bytesUp: Long,
        bytesDown: Long,
        disconnectReason: String?,
        errorCode: String?,
        extraJson: String? = null
    ): Session? {

        // 1) Record the end of the session
        updateEndInternal(
            sessionId = sessionId,
            endedAt = now(),
            bytesUp = bytesUp,
            bytesDown = bytesDown,
            disconnectReason = disconnectReason,
            errorCode = errorCode,
            extraJson = extraJson
        )

        // 2) Read the session back
        return getByIdInternal(sessionId)
    }
}
