/*
 * Posts the app's alerts on one high-importance channel and schedules re-engagement reminders
 * through AlarmManager. init needs to run before anything is posted, because every builder here
 * and in NotificationReceiver uses CHANNEL_KEY. Opening the app (or calling scheduleReminder)
 * records the open time, cancels the stage alarms known to the current config, reloads
 * ReengagementConfig and, unless a stop condition applies, arms one alarm per stage whose extras
 * carry the chosen text to NotificationReceiver. Server, low-credit and achievement alerts are
 * posted directly, each under a fixed or title-derived id so that a repeat replaces the earlier
 * one.
 */
package com.fast.voicevpn.notifications

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.fast.voicevpn.R
import com.fast.voicevpn.Settings
import com.fast.voicevpn.activity.AchievementsActivity
import com.fast.voicevpn.activity.MainActivity
import java.util.Calendar
import kotlin.random.Random

object NotificationHelper {

    /**
     * Posting again under the same id replaces the shown notification rather than stacking a new
     * one; achievement ids are offset from 2000 by a title hash.
     */
    private const val SERVER_PROBLEM_NOTIFICATION_ID = 1001
    private const val LOW_CREDIT_NOTIFICATION_ID = 1002
    private const val ACHIEVEMENT_NOTIFICATION_BASE_ID = 2000

    fun init(application: Application) {
        // Creating a channel whose id already exists only updates its name and description; the
        // importance set here applies on first creation, and the user can change it afterwards.
        val channel = NotificationChannel(
            CHANNEL_KEY,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = CHANNEL_DESC
            enableLights(true)
            lightColor = 0xFF009966.toInt()
            enableVibration(true)
        }

        val notificationManager =
            application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    fun showServerProblemNotification(context: Context, serverName: String) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // On Android 8 and later the channel's vibration setting governs; the pattern (0 ms wait,
        // 250 on, 250 off, 250 on) applies on older releases.
        val builder = NotificationCompat.Builder(context, CHANNEL_KEY)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(context.getString(R.string.server_problem_title))
            .setContentText("Connection issue detected with $serverName. Tap to switch servers.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(0, 250, 250, 250))
            
        // With the fixed id 1001, a second server problem replaces the first, so only the latest
        // serverName is shown.
        notificationManager.notify(SERVER_PROBLEM_NOTIFICATION_ID, builder.build())
    }

    fun scheduleReminder(context: Context) {
        // Delegates to onAppOpen, so calling it also overwrites lastAppOpenTime.
        onAppOpen(context)
    }

    fun onAppOpen(context: Context) {
        val settings = Settings(context)
        // Stored before any early return, so the open time is recorded even when no reminders get
        // scheduled.
        settings.lastAppOpenTime = System.currentTimeMillis()

        // Cancel all previous re-engagement schedules
        cancelAllSchedules(context)

        // Load configuration
        ReengagementConfig.load(context)
        // A null instance after loading ends the call with the old alarms already cancelled and
        // none set.
        val config = ReengagementConfig.getInstance() ?: return

        // Opt-out only stops scheduling when the config enables onUserOptOut; a config with
        // onAppOpen false also leaves no alarms after this open.
        if (config.meta.stopConditions.onUserOptOut && settings.marketingOptOut) return
        if (!config.meta.stopConditions.onAppOpen) return

        scheduleReengagementCycle(context, config, settings)
    }

    private fun cancelAllSchedules(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Runs before ReengagementConfig.load, so it cancels by the stages of the instance already
        // held; if getInstance returns null, nothing is cancelled.
        val config = ReengagementConfig.getInstance() ?: return
        config.stages.forEach { stage ->
            val intent = Intent(context, NotificationReceiver::class.java)
            // FLAG_NO_CREATE returns null instead of creating a PendingIntent. A match needs the
            // same request code and an Intent for the same component (extras are ignored), which
            // is how scheduleReengagementCycle builds them.
            val pi = PendingIntent.getBroadcast(
                context,
                stage.id.hashCode(),
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            pi?.let {
                alarmManager.cancel(it)
                // The PendingIntent itself is also cancelled, so a later FLAG_NO_CREATE lookup no
                // longer finds it.
                it.cancel()
            }
        }
    }

    private fun scheduleReengagementCycle(
        context: Context,
        config: ReengagementConfig,
        settings: Settings
    ) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val now = System.currentTimeMillis()

        config.stages.forEach { stage ->
            if (settings.getNotificationsCount7Days() >= config.meta.caps.maxNotificationsPer7Days) return@forEach

            // Hours are converted to milliseconds as a Long: a 24-hour delay gives now +
            // 86,400,000.
            var triggerTime = now + stage.delayHoursSinceLastOpen * 60L * 60L * 1000L

            // Both values need the form "HH:mm". A value without ":" throws
            // IndexOutOfBoundsException and non-digits throw NumberFormatException, which ends the
            // whole call.
            val quietFrom = config.meta.quietHours.from.split(":")
            val quietTo = config.meta.quietHours.to.split(":")
            val quietFromHour = quietFrom[0].toInt()
            val quietFromMinute = quietFrom[1].toInt()
            val quietToHour = quietTo[0].toInt()
            val quietToMinute = quietTo[1].toInt()

            // Calendar uses the device's default time zone, so quiet hours follow local wall-clock
            // time; seconds and milliseconds from triggerTime are kept when the hour is moved.
            val calendar = Calendar.getInstance().apply { timeInMillis = triggerTime }
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            val triggerTotalMinutes = hour * 60 + minute
            val quietFromTotalMinutes = quietFromHour * 60 + quietFromMinute
            val quietToTotalMinutes = quietToHour * 60 + quietToMinute

            // The from..to span is the quiet time over midnight, so delivery runs from its end to its
            // start. With 21:00–09:00, 07:30 moves to 09:00 the same day, 22:15 moves to 09:00 the
            // next day, and 14:00 stays. from is taken as the later time.
            if (triggerTotalMinutes < quietToTotalMinutes) {
                calendar.set(Calendar.HOUR_OF_DAY, quietToHour)
                calendar.set(Calendar.MINUTE, quietToMinute)
                triggerTime = calendar.timeInMillis
            } else if (triggerTotalMinutes >= quietFromTotalMinutes) {
                // Adding to DAY_OF_YEAR rolls over into the next month or year when needed.
                calendar.add(Calendar.DAY_OF_YEAR, 1)
                calendar.set(Calendar.HOUR_OF_DAY, quietToHour)
                calendar.set(Calendar.MINUTE, quietToMinute)
                triggerTime = calendar.timeInMillis
            }

            // Random.nextInt(size) picks a variant uniformly; an empty variants list throws
            // IllegalArgumentException.
            val variant = stage.variants[Random.nextInt(stage.variants.size)]
            // cancelAllSchedules uses the same hash to find this alarm, and NotificationReceiver
            // uses it as the posted notification id, so each stage holds at most one alarm and one
            // notification.
            val requestCode = stage.id.hashCode()

            val intent = Intent(context, NotificationReceiver::class.java).apply {
                putExtra("title", variant.title)
                putExtra("body", variant.body)
                putExtra("stageId", stage.id)
                // Credits are sent as a String, and NotificationReceiver reads them back with
                // getStringExtra.
                putExtra("credits", stage.creditsReward.toString())
                putExtra("notificationId", requestCode)
            }

            // If a PendingIntent for this stage still exists, FLAG_UPDATE_CURRENT swaps in this
            // call's extras, such as a newly drawn variant.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Inexact wake-up alarm at a wall-clock time that may still fire in Doze; setting it
            // again for the same PendingIntent replaces the earlier alarm.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                pendingIntent
            )
        }
    }

    fun showLowCreditWarning(context: Context, minutesLeft: Int) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Only windows around 60 and 30 minutes notify: 58 gives the 1h text, 30 gives the 30m
        // text, and 45 or 10 return without posting.
        val (title, body) = when (minutesLeft) {
            in 55..65 -> context.getString(R.string.low_credit_1h_title) to context.getString(R.string.low_credit_1h_body)
            in 25..35 -> context.getString(R.string.low_credit_30m_title) to context.getString(R.string.low_credit_30m_body)
            else -> return // Only show warnings for 30m and 1h
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TASK drops any existing task, so MainActivity opens fresh with the
            // open_credits_screen extra.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("open_credits_screen", true)
        }
        // The request code equals the notification id, so every low-credit tap shares one
        // PendingIntent, which is updated in place.
        val pendingIntent = PendingIntent.getActivity(
            context,
            LOW_CREDIT_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_KEY)
            .setSmallIcon(R.drawable.voicevpn_mono)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setVibrate(longArrayOf(0, 250, 250, 250))
            .setColor(context.getColor(R.color.primary))

        notificationManager.notify(LOW_CREDIT_NOTIFICATION_ID, builder.build())
    }

    fun showAchievementUnlocked(context: Context, achievementTitle: String, creditsEarned: Int) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val intent = Intent(context, AchievementsActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("from_notification", true)
            putExtra("achievement_title", achievementTitle)
        }
        
        val pendingIntent = PendingIntent.getActivity(
            context,
            ACHIEVEMENT_NOTIFICATION_BASE_ID + achievementTitle.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = context.getString(R.string.achievement_unlocked_title)
        // The format arguments fill the resource in order: the title first, then the credits.
        val body = context.getString(R.string.achievement_unlocked_body, achievementTitle, creditsEarned)

        val builder = NotificationCompat.Builder(context, CHANNEL_KEY)
            .setSmallIcon(R.drawable.voicevpn_mono)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setVibrate(longArrayOf(0, 250, 250, 250))
            .setColor(context.getColor(R.color.primary))

        notificationManager.notify(ACHIEVEMENT_NOTIFICATION_BASE_ID + achievementTitle.hashCode(), builder.build())
    }

    /**
     * Public because NotificationReceiver posts to the same channel.
     */
    const val CHANNEL_KEY = "voice_vpn_alerts"
    private const val CHANNEL_NAME = "Voice VPN Alerts"
    private const val CHANNEL_DESC = "Notifications for Voice VPN updates and rewards"
}
