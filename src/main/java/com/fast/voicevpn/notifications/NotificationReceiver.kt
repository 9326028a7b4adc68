/*
 * Turns incoming broadcasts into notifications. A "type" extra of "low_credit" or "achievement"
 * hands the work to NotificationHelper. Any other broadcast is treated as a re-engagement alarm
 * from scheduleReengagementCycle, whose title, body, stageId, credits and notificationId extras
 * become a notification that opens MainActivity.
 */
package com.fast.voicevpn.notifications

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.fast.voicevpn.R
import com.fast.voicevpn.activity.MainActivity

class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getStringExtra("type") == "low_credit") {
            // A missing minutes extra defaults to 60, which falls in the 1h window of
            // showLowCreditWarning and so still posts.
            val minutes = intent.getIntExtra("minutes", 60)
            NotificationHelper.showLowCreditWarning(context, minutes)
            return
        }

        if (intent.getStringExtra("type") == "achievement") {
            // These defaults let a bare achievement broadcast still post, with 10 credits.
            val title = intent.getStringExtra("title") ?: "Test Achievement"
            val credits = intent.getIntExtra("credits", 10)
            NotificationHelper.showAchievementUnlocked(context, title, credits)
            return
        }

        // A stage broadcast lacking a title or body is dropped; stageId and credits fall back to
        // empty and "0".
        val title = intent.getStringExtra("title") ?: return
        val body = intent.getStringExtra("body") ?: return
        val stageId = intent.getStringExtra("stageId") ?: ""
        val creditsReward = intent.getStringExtra("credits") ?: "0"
        // The default of 100 only applies when the extra is absent; alarms from
        // scheduleReengagementCycle always set it to the stage hash.
        val notificationId = intent.getIntExtra("notificationId", 100)

        // Without the runtime notification permission, the stage reminder is dropped silently and
        // nothing here retries it.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("from_notification", true)
            putExtra("stageId", stageId)
            putExtra("credits", creditsReward)
        }
        // The request code matches the notification id, so each stage gets its own PendingIntent
        // and its own tap extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, NotificationHelper.CHANNEL_KEY)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setColor(context.getColor(R.color.primary))
            .build()

        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }
}
