/*
 * Keeps app settings as key/value rows in the Room states table. Each typed accessor reads or
 * writes one fixed key through the generic get and insert. Counts, timestamps and flags go in
 * intValue, and server names go in strValue. A missing row reads back as 0, false or null, except
 * for the selected server, whose getter fills itself from the server table.
 */
package com.fast.voicevpn.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.State

@Dao
interface StateDao {
    /**
     * Each key names one row in the states table. Because insert replaces on conflict, setting a
     * key overwrites its earlier value.
     */
    companion object {
        const val SUBSCRIPTION_UNTIL = "subscription_until_date"
        const val SUCCESSFUL_SESSION_COUNT = "successful_session_count"
        const val FEEDBACK_PROMPT_SHOWN = "feedback_prompt_shown"
        const val FEEDBACK_PROMPT_LATER_AT = "feedback_prompt_later_at"
        const val LAST_USED_SERVER_NAME = "last_used_server_name"
        const val SELECTED_SERVER_NAME = "selected_server_name"
    }

    /**
     * Returns null when no row has this key. The column name is in backticks so SQLite reads it as
     * an identifier.
     */
    @Query("SELECT * FROM states WHERE `key` = :key")
    suspend fun get(key: String): State?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(state: State): Long

    suspend fun setSubscriptionUntilDate(timestamp: Long) {
        insert(State(key = SUBSCRIPTION_UNTIL, intValue = timestamp))
    }

    suspend fun getSubscriptionUntilDate(): Long {
        return get(SUBSCRIPTION_UNTIL)?.intValue ?: 0L
    }

    suspend fun getSuccessfulSessionCount(): Int {
        return (get(SUCCESSFUL_SESSION_COUNT)?.intValue ?: 0L).toInt()
    }

    suspend fun incrementSuccessfulSessionCount() {
        // A missing row counts as 0, so the first call stores 1. With 4 stored, 5 is written back.
        val count = getSuccessfulSessionCount()
        insert(State(key = SUCCESSFUL_SESSION_COUNT, intValue = (count + 1).toLong()))
    }

    suspend fun hasFeedbackPromptBeenShown(): Boolean {
        // Only an exact 1 counts as shown. A missing row or any other value gives false.
        return get(FEEDBACK_PROMPT_SHOWN)?.intValue == 1L
    }

    suspend fun setFeedbackPromptShown() {
        insert(State(key = FEEDBACK_PROMPT_SHOWN, intValue = 1L))
    }

    suspend fun getFeedbackPromptLaterTimestamp(): Long {
        return get(FEEDBACK_PROMPT_LATER_AT)?.intValue ?: 0L
    }

    suspend fun setFeedbackPromptLaterTimestamp(timestamp: Long) {
        insert(State(key = FEEDBACK_PROMPT_LATER_AT, intValue = timestamp))
    }

    suspend fun getLastUsedServerName(): String? {
        return get(LAST_USED_SERVER_NAME)?.strValue
    }

    suspend fun setLastUsedServerName(serverName: String) {
        insert(State(key = LAST_USED_SERVER_NAME, strValue = serverName))
    }

    suspend fun getSelectedServerName(): String? {
        val state = get(SELECTED_SERVER_NAME)
        if (state != null) {
            // Once a row exists, its value is returned without being checked against the server
            // table.
            return state.strValue
        }
        // Nothing selected yet: fall back to the first server and remember it
        val firstServer = DBManager.serverDao.getFirst() ?: return null
        insert(State(key = SELECTED_SERVER_NAME, strValue = firstServer.name))
        return firstServer.name
    }

    suspend fun setSelectedServerName(serverName: String) {
        // After an explicit choice is written, the first-server fallback no longer runs.
        insert(State(key = SELECTED_SERVER_NAME, strValue = serverName))
    }
}
