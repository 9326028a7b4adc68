package com.fast.voicevpn.activity

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fast.voicevpn.R
import com.fast.voicevpn.ads.AdsProvider
import com.fast.voicevpn.billing.BillingManager
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.VoiceVpnDb
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class CreditsActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        DBManager.setTestDb(Room.inMemoryDatabaseBuilder(app, VoiceVpnDb::class.java).build())
        BillingManager.init(app)
        // The ad stand-in preloads only on a validated network.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        AdsProvider.instance.initialize(app)
        shadowOf(Looper.getMainLooper()).idle()
        AdsProvider.instance.updateAdStatus()
    }

    private fun hasText(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun balance() = runBlocking { DBManager.creditEventDao.getLastEvent()?.balanceAfter ?: 0 }

    @Test
    fun showsPanelsFreeCreditsAdAddsCreditsAndUnpaidPackEndsInResettableError() {
        ActivityScenario.launch<CreditsActivity>(Intent(app, CreditsActivity::class.java).putExtra("scrollToSubscription", true))

        compose.waitUntil(10_000) { hasText(app.getString(R.string.credit_hero_title)) }
        compose.onNodeWithText(app.getString(R.string.section_free)).assertExists()
        val pack = "50 " + app.getString(R.string.tile_currency_label)
        compose.onNodeWithText(pack).performScrollTo()
        compose.onNodeWithText(app.getString(R.string.ct_monthly)).performScrollTo()

        // Free credits: the ad stand-in plays a rewarded ad and the reward lands in the ledger.
        compose.onNodeWithText(app.getString(R.string.button_watch_rewarded_ads)).performScrollTo().performClick()
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); balance() > 0 }

        // The billing stand-in takes no payment, so a pack ends in the error overlay.
        compose.onNodeWithText(pack).performScrollTo().performClick()
        compose.waitUntil(10_000) { hasText(app.getString(R.string.purchase_error_title)) }
        compose.onNodeWithText(app.getString(R.string.purchase_error_button)).performClick()
        compose.waitUntil(5_000) { !hasText(app.getString(R.string.purchase_error_title)) }
        assertEquals(-1, BillingManager.purchasingState.value)
    }
}
