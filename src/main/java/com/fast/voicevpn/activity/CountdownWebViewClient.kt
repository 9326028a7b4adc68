/*
 * Acts as a WebView client that starts one AdCloseTimer, tied to the shared seconds-left and
 * can-close states, when the first page finishes loading. The timer is stored in the shared timer
 * state, and page-finished and URL-loading callbacks still reach the previous client.
 */
package com.fast.voicevpn.activity

import android.os.CountDownTimer
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Starts the close countdown once the first page has finished loading and forwards
 * page and navigation callbacks to the client the WebView had before.
 */
internal class CountdownWebViewClient(
    private val durationSeconds: Int,
    private val originalClient: WebViewClient?,
    private val pageLoaded: MutableState<Boolean>,
    private val secondsLeft: MutableIntState,
    private val canClose: MutableState<Boolean>,
    private val timer: MutableState<CountDownTimer?>
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        // The pageLoaded flag keeps later page-finished calls from starting a second timer.
        if (!pageLoaded.value) {
            pageLoaded.value = true
            // For example, 5 seconds gives 5000 milliseconds.
            val millis = (durationSeconds * 1000).toLong()
            val newTimer = AdCloseTimer(secondsLeft, canClose, millis)
            newTimer.start()
            // Stored so WebViewCleanup can cancel it on dispose.
            timer.value = newTimer
        }
        originalClient?.onPageFinished(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // With no previous client this returns false, so the WebView loads the URL itself.
        return originalClient?.shouldOverrideUrlLoading(view, request) ?: false
    }
}
