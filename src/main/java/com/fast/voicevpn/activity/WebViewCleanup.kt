package com.fast.voicevpn.activity

import android.os.CountDownTimer
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Cancels the running countdown and restores the WebView's previous client on dispose.
 */
internal class WebViewCleanup(
    private val webView: WebView,
    private val originalClient: WebViewClient?,
    private val timer: MutableState<CountDownTimer?>
) : DisposableEffectResult {

    override fun dispose() {
        // Null if no page ever finished loading; cancelling stops later ticks from updating state
        // after dispose.
        timer.value?.cancel()
        // Puts the previous client (a plain one if it had none) back so this one stops receiving
        // page callbacks.
        webView.webViewClient = originalClient ?: WebViewClient()
    }
}
