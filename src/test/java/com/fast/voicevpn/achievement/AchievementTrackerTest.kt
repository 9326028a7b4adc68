package com.fast.voicevpn.achievement

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.notifications.NotificationHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AchievementTrackerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications get() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun setUp() {
        TestEnv.freshDb(app)
        NotificationHelper.init(app)
    }

    @Test
    fun firstUnlockPostsOneNotificationAndCounterKeepsCounting() {
        TestEnv.io { AchievementTracker.recordCounter(app, "rewarded_ads_watched", 1) }
        TestEnv.io { AchievementTracker.recordCounter(app, "rewarded_ads_watched", 1) }

        val first = TestEnv.io { DBManager.achievementProgressDao.getById("ads_watched_1") }!!
        assertTrue(first.unlockedAt > 0)
        assertEquals(2, JSONObject(first.extraJson!!).getInt("current"))
        val tenth = TestEnv.io { DBManager.achievementProgressDao.getById("ads_watched_10") }!!
        assertEquals(0L, tenth.unlockedAt)
        // Only "First Ad" reached its target, and only its first unlock notifies.
        assertEquals(1, notifications.size)
        assertTrue(notifications[0].extras.getCharSequence("android.text").toString().contains("First Ad"))
    }

    @Test
    fun booleanAchievementUnlocksOnFirstRecord() {
        TestEnv.io { AchievementTracker.recordBoolean(app, key = "bug_reports_sent") }
        TestEnv.io { AchievementTracker.recordBoolean(app, key = "bug_reports_sent") }

        assertTrue(TestEnv.io { DBManager.achievementProgressDao.getById("bug_report_sent") }!!.unlockedAt > 0)
        assertEquals(1, notifications.size)
    }

    @Test
    fun unknownMetricRecordsNothing() {
        TestEnv.io { AchievementTracker.recordCounter(app, "no_such_metric", 5) }
        assertTrue(TestEnv.io { DBManager.achievementProgressDao.getAll() }.isEmpty())
    }
}
