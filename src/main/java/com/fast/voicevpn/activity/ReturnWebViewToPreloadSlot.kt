package com.fast.voicevpn.activity

import androidx.compose.runtime.DisposableEffectResult
import com.fast.voicevpn.ads.CustomAdsManager

/**
 * Hands the shared WebView back to [CustomAdsManager]'s preload slot when the effect is disposed.
 */
internal class ReturnWebViewToPreloadSlot :
    DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition, so the shared WebView is back in the slot for
        // later use.
        CustomAdsManager.getInstance().returnWebViewToPreloadSlot()
    }
}
