/*
 * Shows a preloaded ad WebView inside the Compose CustomAdsScreen with the manager's countdown
 * timer, and closes straight away when the manager has no ad data or no WebView to give. When the
 * screen reports completion, the WebView goes back to the manager's preload slot, then
 * CustomAdsManager.onCompleteCallback runs, and only then does the Activity finish.
 */
package com.fast.voicevpn.activity

import android.os.Bundle
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import com.fast.voicevpn.ads.CustomAdsManager
import com.fast.voicevpn.helper.EdgeToEdgeHelper
import com.fast.voicevpn.ui.VoiceVpnTheme

class CustomAdsActivity : ComponentActivity() {

    companion object {
        const val EXTRA_USE_PRELOADED = "use_preloaded"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.apply(this)

        val adsManager = CustomAdsManager.getInstance()
        if (adsManager.getAds() == null) {
            // Data missing – safest to exit
            finish()
            return
        }

        val usePreloaded = intent.getBooleanExtra(EXTRA_USE_PRELOADED, false)
        // The extra defaults to false, so callers must set EXTRA_USE_PRELOADED to true. Otherwise
        // webView stays null and the Activity finishes below.
        val webView: WebView? = if (usePreloaded) {
            adsManager.obtainWebViewForDisplay(this)
        } else null

        // Without a preloaded WebView there is nothing to show, so close this Activity.
        if (webView == null) {
            finish()
            return
        }

        setContent {
            VoiceVpnTheme {
                val timerSeconds = adsManager.timerSeconds
                CustomAdsScreen(
                    webView = webView,
                    timerSeconds = timerSeconds,
                    onCompleted = onCompleted@{
                        // Put WebView back into preloading slot (if any)
                        adsManager.returnWebViewToPreloadSlot()
                        CustomAdsManager.onCompleteCallback?.invoke()
                        finish()
                    }
                )
            }
        }
    }

    /**
     * The empty override ignores back presses, so the back button does not close the ad screen.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Disable back button
    }
}
