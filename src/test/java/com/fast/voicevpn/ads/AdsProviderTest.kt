package com.fast.voicevpn.ads

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.fast.voicevpn.R
import com.fast.voicevpn.achievement.TestEnv
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.notifications.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdsProviderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val ads get() = AdsProvider.instance
    private fun balance() = TestEnv.io { DBManager.creditEventDao.getLastEvent()?.balanceAfter ?: 0 }

    @Before
    fun setUp() {
        TestEnv.freshDb(app)
        NotificationHelper.init(app)
        CasManager.instance.dispose()
        CustomAdsManager.instance.dispose()
        ads.setTestManagers(CasManager.instance, CustomAdsManager.instance)
    }

    private fun showAndWait(activity: Activity, forConnection: Boolean): Boolean {
        var result: Boolean? = null
        ads.showAds(activity, forConnection) { result = it }
        TestEnv.until { result != null }
        return result!!
    }

    @Test
    fun casRewardedAdAddsCreditsByLevelActionAndAchievement() {
        TestEnv.validatedNetwork(app)
        CasManager.instance.initialize(app)
        TestEnv.until { CasManager.instance.isRewardedReady() }
        ads.updateAdStatus()
        assertTrue(ads.isAdsReady().value)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        assertTrue(showAndWait(activity, forConnection = true))
        assertEquals(3, balance()) // empty balance: level 2
        TestEnv.until { CasManager.instance.isRewardedReady() }
        assertTrue(showAndWait(activity, forConnection = true))
        assertEquals(5, balance()) // positive balance: level 1

        val watched = TestEnv.io { DBManager.actionDao.getAll() }.filter { it.type == "ad_watched" }
        assertEquals(2, watched.size)
        assertTrue(watched.any { it.extraJson!!.contains("\"credits\":3") } && watched.any { it.extraJson!!.contains("\"credits\":2") })
        assertTrue(TestEnv.io { DBManager.achievementProgressDao.getById("ads_watched_1") }!!.unlockedAt > 0)
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(1, nm.allNotifications.size)
    }

    @Test
    fun noAdsOffersGamesThatPayOncePerDay() {
        val url = app.getString(R.string.url_games)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        )
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        val activity = controller.setup().get()

        repeat(2) { round ->
            assertFalse(showAndWait(activity, forConnection = false))
            TestEnv.until { ShadowDialog.getLatestDialog()?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            val expected = app.getString(if (round == 0) R.string.toast_game_quiz_rewarded else R.string.toast_game_quiz_already_rewarded)
            TestEnv.until { ShadowToast.getTextOfLatestToast() == expected }
            assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
            assertEquals(1, balance())
        }
    }
}
