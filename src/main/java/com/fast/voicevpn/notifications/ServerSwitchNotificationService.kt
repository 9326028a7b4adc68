/*
 * Shows a single high-priority ongoing alert that counts down once per second, then broadcasts a
 * tick to ServerSwitchReceiver so it can act on the server problem. showServerProblemNotification
 * records the active reason and starts a coroutine that reposts the notification on each tick.
 * updateCountdown restarts that loop at a new value. Each post carries Switch Now, Cancel and
 * Disconnect actions routed to the same receiver. The reason, the single countdown job and the
 * object's monitor are shared across threads, and cancelNotification clears them all.
 */
package com.fast.voicevpn.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.fast.voicevpn.R
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Handles display of server problem notifications with countdown
 */
object ServerSwitchNotificationService {
    /**
     * Default start value. A start of 10 gives 11 posts, for 10 down to 0, across about ten
     * one-second delays.
     */
    private const val COUNTDOWN_DURATION = 10  // seconds
    private const val NOTIFICATION_ID = 2001
    
    /**
     * Only one countdown runs at a time, because every start cancels the job stored here before it
     * replaces it.
     */
    private var countdownJob: Job? = null
    
    // Replaceable dispatcher and scope for the countdown
    internal var dispatcher: CoroutineDispatcher = Dispatchers.Default
    /**
     * The SupervisorJob keeps one failed countdown from cancelling the scope, so later countdowns
     * can still launch in it.
     */
    internal var scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    
    /**
     * Currently active notification reason.
     * Volatile for visibility across threads.
     */
    @Volatile
    private var activeReason: String? = null

    /**
     * Calling again with the same reason restarts the countdown from countdownSeconds. A call with
     * a different reason is dropped until cancelNotification clears the active one.
     */
    fun showServerProblemNotification(
        context: Context,
        serverName: String,
        reason: String = "offline",
        metadata: Bundle? = null,
        countdownSeconds: Int = COUNTDOWN_DURATION,
    ) {
        // Ignore requests for a different reason while one is active
        if (activeReason != null && activeReason != reason) {
            return
        }

        // The reason must be set before the launch, because the loop breaks at once when
        // activeReason differs from the reason it was started with.
        activeReason = reason
        startCountdown(context, serverName, countdownSeconds, reason, metadata)
    }

    /**
     * This stays true after the countdown reaches zero. Only cancelNotification makes it false.
     */
    fun isActive(): Boolean = activeReason != null
    
    fun currentReason(): String? = activeReason

    private fun startCountdown(
        context: Context,
        serverName: String,
        countdown: Int,
        reason: String,
        metadata: Bundle?,
    ) {
        countdownJob?.cancel()
        
        // The dispatcher is added to the scope's context at launch, so a replaced dispatcher takes
        // effect on the next start.
        countdownJob = scope.launch(dispatcher) {
            // The check seconds == countdown holds only on the first pass. Only the first post
            // plays sound, and every later post is silent.
            for (seconds in countdown downTo 0) {
                if (activeReason != reason) break // Stop if reason changed externally (handled in cancel)

                // Posted under the lock cancelNotification holds, and only while this countdown
                // runs, so a cancelled countdown never posts after the cancel.
                synchronized(this@ServerSwitchNotificationService) {
                    if (isActive) updateNotification(
                        context,
                        serverName,
                        seconds,
                        reason,
                        metadata,
                        playSound = seconds == countdown
                    )
                }

                // At zero the loop sends one broadcast carrying countdown 0, the reason and any
                // metadata extras, and then ends. It does not remove the notification.
                if (seconds > 0) {
                    delay(1000)
                } else {
                    // Trigger switch/disconnect
                    val intent =
                        Intent(context, ServerSwitchReceiver::class.java).apply {
                            action = "com.fast.voicevpn.ACTION_COUNTDOWN_TICK"
                            putExtra("server_name", serverName)
                            putExtra("countdown", 0)
                            putExtra("reason", reason)
                            metadata?.let { putExtras(it) }
                        }
                    context.sendBroadcast(intent)
                }
            }
        }
    }

    /**
     * Restarts the countdown at a new value and cancels the running one. Negative values are
     * ignored. This method leaves activeReason unchanged, so the new loop posts only while the
     * given reason matches it.
     */
    fun updateCountdown(
        context: Context,
        serverName: String,
        countdown: Int,
        reason: String,
        metadata: Bundle?,
    ) {
        if (countdown >= 0) {
            startCountdown(context, serverName, countdown, reason, metadata)
        }
    }

    private fun updateNotification(
        context: Context,
        serverName: String,
        countdown: Int,
        reason: String,
        metadata: Bundle?,
        playSound: Boolean,
    ) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Intent for Switch Now
        val switchIntent =
            Intent(context, ServerSwitchReceiver::class.java).apply {
                action = "com.fast.voicevpn.ACTION_SWITCH_NOW"
                putExtra("server_name", serverName)
                putExtra("reason", reason)
                metadata?.let { putExtras(it) }
            }
        // Request codes NOTIFICATION_ID + 1 to + 3 keep the three actions' PendingIntents apart.
        // FLAG_UPDATE_CURRENT overwrites their extras on each repost with the latest server name,
        // reason and metadata.
        val switchPendingIntent =
            PendingIntent.getBroadcast(
                context,
                NOTIFICATION_ID + 1,
                switchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        // Intent for Disconnect
        val disconnectIntent =
            Intent(context, ServerSwitchReceiver::class.java).apply {
                action = "com.fast.voicevpn.ACTION_DISCONNECT"
                putExtra("reason", reason)
                metadata?.let { putExtras(it) }
            }
        val disconnectPendingIntent =
            PendingIntent.getBroadcast(
                context,
                NOTIFICATION_ID + 2,
                disconnectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        // Intent for Cancel
        val cancelIntent =
            Intent(context, ServerSwitchReceiver::class.java).apply {
                action = "com.fast.voicevpn.ACTION_CANCEL"
                putExtra("reason", reason)
                metadata?.let { putExtras(it) }
            }
        val cancelPendingIntent =
            PendingIntent.getBroadcast(
                context,
                NOTIFICATION_ID + 3,
                cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        // A positive count uses the slow-server or the generic problem string, each formatted with
        // the server name and the seconds left. Zero shows the fixed switching text.
        val contentText =
            if (countdown > 0) {
                if (reason == "slow_server") {
                    context.getString(R.string.server_slow_message, serverName, countdown)
                } else {
                    context.getString(R.string.server_problem_message, serverName, countdown)
                }
            } else {
                "Switching servers now..."
            }

        // The notification is marked ongoing and not auto-cancelled, and setOnlyAlertOnce stops
        // the once-per-second reposts from alerting again.
        val notification =
            NotificationCompat
                .Builder(context, "voice_vpn_alerts")
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(context.getString(R.string.server_problem_title))
                .setContentText(contentText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setAutoCancel(false)
                .setVibrate(longArrayOf(0, 250, 250, 250))
                .addAction(
                    android.R.drawable.ic_menu_send,
                    context.getString(R.string.server_problem_switch_now),
                    switchPendingIntent,
                )
                .addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    context.getString(R.string.server_problem_cancel),
                    cancelPendingIntent,
                )
                .addAction(
                    android.R.drawable.ic_delete,
                    context.getString(R.string.server_problem_disconnect),
                    disconnectPendingIntent,
                )
                .setOnlyAlertOnce(true)
                .setSilent(!playSound)
                .build()

        // Posting under the same NOTIFICATION_ID replaces the previous tick's notification instead
        // of adding another.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Taking the monitor first means a countdown that is mid-post finishes before the job is
     * cancelled. After the cancel, that coroutine's isActive check blocks any further post.
     */
    fun cancelNotification(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        synchronized(this) {
            countdownJob?.cancel()
            notificationManager.cancel(NOTIFICATION_ID)
        }

        // Cancel a pending countdown alarm, if one exists
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The intent is matched by action and by request code NOTIFICATION_ID. FLAG_NO_CREATE
        // returns null when no such PendingIntent exists, so nothing is created just to be
        // cancelled.
        val intent =
            Intent(context, ServerSwitchReceiver::class.java).apply {
                action = "com.fast.voicevpn.ACTION_COUNTDOWN_TICK"
            }
        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                NOTIFICATION_ID,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }

        // The reason is cleared last, and after this showServerProblemNotification accepts any
        // reason again.
        activeReason = null
    }
}
