/*
 * Shows the credits screen full-bleed and ends the activity when the screen's back action fires.
 */
package com.fast.voicevpn.activity

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import com.fast.voicevpn.component.CreditsScreen
import com.fast.voicevpn.helper.EdgeToEdgeHelper
import com.fast.voicevpn.ui.VoiceVpnTheme

/**
 * Hosts [CreditsScreen]. The screen shows ads with this activity, so it must stay the context.
 */
class CreditsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.apply(this)

        // "Buy credits" on the main screen asks to land on the purchase section.
        val scrollToSubscription = intent.getBooleanExtra("scrollToSubscription", false)
        // The flag is read once in onCreate and passed into the composition unchanged.
        setContent {
            VoiceVpnTheme {
                // onBack finishes this activity, which returns to whatever activity started it.
                CreditsScreen(
                    scrollToSubscription = scrollToSubscription,
                    extra = false,
                    onBack = { finish() }
                )
            }
        }
    }
}
