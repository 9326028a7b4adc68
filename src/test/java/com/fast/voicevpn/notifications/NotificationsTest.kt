/*
 * Checks NotificationHelper after init. The low-credit warning posts nothing at 45 and posts one
 * notification at 60, on its channel, whose content intent opens MainActivity's credits screen. On
 * app open, one alarm per re-engagement stage is scheduled outside quiet hours, and a second open
 * replaces the alarms rather than adding more. NotificationReceiver then turns a stage's alarm
 * intent into a posted notification that uses one of that stage's variant titles.
 */
package com.fast.voicevpn.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fast.voicevpn.activity.MainActivity
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use reads the shadow of the notification manager as it stands at that
     * moment.
     */
    private val nm get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun setUp() {
        NotificationHelper.init(app)
    }

    @Test
    fun lowCreditWarningOpensCreditsScreen() {
        NotificationHelper.showLowCreditWarning(app, 45)
        // 45 posts nothing while 60 posts, so the warning's threshold lies between them.
        assertEquals(0, nm.size())

        NotificationHelper.showLowCreditWarning(app, 60)
        val notification = nm.allNotifications.single()
        assertEquals(NotificationHelper.CHANNEL_KEY, notification.channelId)
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getBooleanExtra("open_credits_screen", false))
    }

    @Test
    fun appOpenSchedulesStagesOutsideQuietHoursAndReceiverPostsThem() {
        // Granted first, so the scheduling is checked with notifications allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationHelper.onAppOpen(app)

        val config = ReengagementConfig.getInstance()!!
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(config.stages.size, alarms.size)
        // Turns each "HH:mm" into minutes after midnight, for example "08:30" becomes 510.
        val (from, to) = listOf(config.meta.quietHours.from, config.meta.quietHours.to)
            .map { it.split(":").let { p -> p[0].toInt() * 60 + p[1].toInt() } }
        alarms.forEach { alarm ->
            val c = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
            // Each alarm must fall from the end of quiet hours up to their start, a range that
            // only fits quiet hours spanning midnight.
            assertTrue(c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) in to until from)
        }

        // Opening the app again replaces the alarms instead of adding more.
        NotificationHelper.onAppOpen(app)
        val again = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(config.stages.size, again.size)

        // The intent stored in the first alarm's PendingIntent, which is the one
        // NotificationReceiver would get when it fires.
        val reminder = shadowOf(again.first().operation).savedIntent
        NotificationReceiver().onReceive(app, reminder)
        val posted = nm.allNotifications.single()
        // "android.title" is Notification.EXTRA_TITLE, so the posted title must equal the one the
        // alarm carried.
        assertEquals(reminder.getStringExtra("title"), posted.extras.getString("android.title"))
        val stage = config.stages.single { it.id == reminder.getStringExtra("stageId") }
        assertTrue(stage.variants.any { it.title == reminder.getStringExtra("title") })
    }
}
