/*
 * Measures the delay of one request to a fixed endpoint, made either directly or through the local
 * SOCKS inbound whose address and port come from Settings. The work runs in the given scope, so
 * that scope's lifetime bounds the measurement. The result string is delivered on the main thread.
 */
package com.fast.voicevpn.helper

import com.fast.voicevpn.Settings
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HttpHelper(
    private val scope: CoroutineScope,
    private val settings: Settings
) {
    /**
     * Times one request to DELAY_URL, through the local SOCKS inbound when proxy is true, and
     * hands back "123 ms" or the error's message. The request runs on IO and the callback on Main.
     */
    fun measureDelay(proxy: Boolean, callback: (String) -> Unit) {
        scope.launch(Dispatchers.IO) {
            val result = try {
                val route = if (proxy) {
                    Proxy(Proxy.Type.SOCKS, InetSocketAddress(settings.socksAddress, settings.socksPort))
                } else {
                    Proxy.NO_PROXY
                }
                // The clock starts before the connection is opened. Reading responseCode then
                // connects, completes the TLS handshake and waits for the status line, so the
                // delay covers all three steps.
                val start = System.currentTimeMillis()
                val conn = URL(DELAY_URL).openConnection(route) as HttpURLConnection
                try {
                    conn.connectTimeout = TIMEOUT_MS
                    conn.readTimeout = TIMEOUT_MS
                    conn.useCaches = false
                    // Any answer counts; the time to the status line is the delay.
                    conn.responseCode
                    "${System.currentTimeMillis() - start} ms"
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Every failure, a timeout included, becomes the exception's message, or its class
                // name when the message is null, so callback always receives a string.
                e.message ?: e.javaClass.simpleName
            }
            withContext(Dispatchers.Main) { callback(result) }
        }
    }

    private companion object {
        const val DELAY_URL = "https://www.gstatic.com/generate_204"
        const val TIMEOUT_MS = 10_000
    }
}
