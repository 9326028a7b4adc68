package com.fast.voicevpn.service

import android.content.Context
import com.fast.voicevpn.Settings
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.Action

/**
 * Builds referral links from the install ID and stores install referrals
 * as local actions.
 */
object ReferralService {

    fun getOrCreateReferralLink(context: Context): String {
        val settings = Settings(context)
        val installID = settings.installID
        return "https://invite-links.example/invite/$installID"
    }

    /**
     * Called from ReferralAttribution when a new install is detected.
     * Stores the referrer together with this install's ID as a "referral_install" action.
     */
    suspend fun recordInstallReferral(context: Context, rawReferrer: String) {
        // Blank referrers are never stored, even when a caller skips its own check.
        if (rawReferrer.isBlank()) return

        val settings = Settings(context)
        val installID = settings.installID

        // "referrer" holds the trimmed value and "raw" the untouched one. Both are escaped so
        // quotes in the referrer keep the JSON valid.
        val payload = """
            {
              "referrer": "${jsonEscape(rawReferrer.trim())}",
              "installed": "$installID",
              "raw": "${jsonEscape(rawReferrer)}",
              "source": "install_referrer"
            }
        """.trimIndent()

        val action = Action(
            timestamp = System.currentTimeMillis(),
            type = "referral_install",
            extraJson = payload
        )
        // Every call inserts a new row, so each install is recorded once only because the caller's
        // flag prevents repeats.
        DBManager.actionDao.insert(action)
    }

    // The referrer comes from outside the app, so it must not break out of its JSON string
    private fun jsonEscape(value: String): String =
        value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
}
