/*
 * Wraps the web screen's arguments in an object whose invoke is composable, so onCreate can pass
 * content() straight to setContent.
 */
package com.fast.voicevpn.activity

import androidx.compose.runtime.Composable
import com.fast.voicevpn.ui.VoiceVpnTheme

/**
 * Holds the screen's arguments so this object can be called as the composable body.
 */
internal class WebViewActivityContent(
    private val title: String,
    private val activity: WebViewActivity,
    private val url: String,
    private val allowedInAppUrls: Set<String>
) {
    /**
     * Uses only values fixed at construction, so every recomposition renders the same title, page
     * and allowed set.
     */
    @Composable
    operator fun invoke() {
        // WebViewContent renders inside VoiceVpnTheme so it uses the app's theme.
        VoiceVpnTheme {
            WebViewContent(title = title, activity = activity, url = url, allowedInAppUrls = allowedInAppUrls)
        }
    }
}
