/*
 * Reads the Play install referrer and hands any non-blank value to ReferralService, keeping a
 * preferences flag so later calls skip the work. The connection is asynchronous: processIfNeeded
 * returns at once and the outcome arrives in the listener. Only an OK response read without an
 * exception sets the flag, so failures leave later calls free to retry.
 */
package com.fast.voicevpn.service

import android.content.Context
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Reads the Play Install Referrer once and records it as a referral install.
 *
 * The raw referrer string is kept in the "referral" preferences, and a flag
 * makes sure it is only processed on the first successful read.
 */
class ReferralAttribution(private val context: Context) {

    private val prefs = context.getSharedPreferences("referral", Context.MODE_PRIVATE)

    fun processIfNeeded() {
        if (prefs.getBoolean("install_referrer_processed", false)) return

        val referrerClient = InstallReferrerClient.newBuilder(context).build()

        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        try {
                            val response = referrerClient.installReferrer
                            // A null referrer becomes "", which is still saved and still marks
                            // processing done, but no referral is recorded.
                            val rawReferrer = response.installReferrer ?: ""
                            referrerClient.endConnection()

                            // Record the referral and remember that it was processed
                            if (rawReferrer.isNotBlank()) {
                                // The insert runs on an IO coroutine that is not awaited, so the
                                // flag below can be saved before the referral is stored.
                                GlobalScope.launch(Dispatchers.IO) {
                                    ReferralService.recordInstallReferral(context, rawReferrer)
                                }
                            }

                            // The flag and raw referrer are written together, so a stored raw
                            // value means processing finished.
                            prefs.edit()
                                .putBoolean("install_referrer_processed", true)
                                .putString("install_referrer_raw", rawReferrer)
                                .apply()

                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            Log.e("ReferralAttribution", "Failed to read install referrer", e)
                            referrerClient.endConnection()
                        }
                    }
                    else -> {
                        Log.w("ReferralAttribution", "InstallReferrer not OK: $responseCode")
                        // The flag stays unset here, so the next processIfNeeded call opens a new
                        // connection.
                        referrerClient.endConnection()
                    }
                }
            }

            // Only logs; no reconnect is attempted, and the flag is unchanged.
            override fun onInstallReferrerServiceDisconnected() {
                Log.d("ReferralAttribution", "InstallReferrer service disconnected")
            }
        })
    }
}
