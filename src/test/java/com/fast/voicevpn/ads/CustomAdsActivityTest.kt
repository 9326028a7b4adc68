package com.fast.voicevpn.ads

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fast.voicevpn.achievement.TestEnv
import com.fast.voicevpn.activity.CustomAdsActivity
import com.fast.voicevpn.db.DBManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomAdsActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        TestEnv.freshDb(app)
        TestEnv.validatedNetwork(app)
        CasManager.instance.dispose()
        CustomAdsManager.instance.dispose()
        shadowOf(Looper.getMainLooper()).idle() // dispose clears the preload slot on the main thread
        AdsProvider.instance.setTestManagers(CasManager.instance, CustomAdsManager.instance)
    }

    @Test
    fun withoutCasTheWebViewAdRunsItsCountdownThenPays() {
        val custom = CustomAdsManager.instance
        val slot = FrameLayout(app)
        custom.attachPreloadContainer(slot)
        TestEnv.until { slot.childCount == 1 }
        val webView = slot.getChildAt(0) as WebView
        // The page loads without error once preload asks for it.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        custom.preload(app)
        TestEnv.until { custom.isReady() }
        AdsProvider.instance.updateAdStatus()

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        var result: Boolean? = null
        AdsProvider.instance.showAds(host) { result = it }
        val adIntent = shadowOf(host).nextStartedActivity
        assertEquals(CustomAdsActivity::class.java.name, adIntent.component?.className)

        ActivityScenario.launch<CustomAdsActivity>(adIntent).use {
            compose.onNodeWithTag("custom_ad_countdown").assertExists()
            // The ad page finishing starts the close countdown.
            shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(custom.timerSeconds + 1L))
            compose.onNodeWithTag("custom_ad_close").performClick()
            TestEnv.until { result != null }
        }
        assertTrue(result!!)
        assertEquals(3, TestEnv.io { DBManager.creditEventDao.getLastEvent()!!.balanceAfter })
        // The shared WebView goes back to its preload slot for the next ad.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(slot, webView.parent)
    }

    @Test
    fun aCampaignPageThatFailsToLoadIsNotReady() {
        val custom = CustomAdsManager.instance
        val slot = FrameLayout(app)
        custom.attachPreloadContainer(slot)
        TestEnv.until { slot.childCount == 1 }
        val webView = slot.getChildAt(0) as WebView
        custom.preload(app)
        TestEnv.until { shadowOf(webView).lastLoadedUrl != null }
        // WebView reports the error, then finishes loading its error page.
        val url = shadowOf(webView).lastLoadedUrl
        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", url)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        assertFalse(custom.isReady())
    }

    @Test
    fun disposeDuringPreloadLetsTheNextPreloadLoad() {
        val custom = CustomAdsManager.instance
        custom.preload(app)
        TestEnv.until { custom.isLoading() }
        custom.dispose()
        val slot = FrameLayout(app)
        custom.attachPreloadContainer(slot)
        TestEnv.until { slot.childCount == 1 }
        shadowOf(slot.getChildAt(0) as WebView).performSuccessfulPageLoadClientCallbacks()
        custom.preload(app)
        TestEnv.until(3_000) { custom.isReady() }
    }
}
