/*
 * Answers two questions about connectivity. One is whether the system reports the active network
 * as having validated internet access, which is cheap and synchronous. The other is whether a live
 * request to a probe endpoint succeeds within a timeout, which suspends and does real network I/O.
 */
package com.fast.voicevpn.helper

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NetworkAvailabilityHelper {

    private const val PROBE_URL = "https://www.gstatic.com/generate_204"

    /**
     * True when the active network offers internet access and the system has validated it.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        // A missing service, no active network or no capabilities all count as unavailable rather
        // than raising an exception.
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Sends one request to PROBE_URL on IO; any HTTP answer within timeoutMs (for connecting and
     * again for reading) counts as reachable, an error or timeout as not.
     */
    suspend fun canReachInternet(timeoutMs: Long): Boolean = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(PROBE_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = timeoutMs.toInt()
            conn.readTimeout = timeoutMs.toInt()
            conn.useCaches = false
            // Reading responseCode performs the request. Any status, including an error status, is
            // above zero and so counts as reachable.
            conn.responseCode > 0
        } catch (e: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }
}
