/*
 * Runs a countdown that ticks every second with no practical end. Once 30 minutes have passed
 * since the service's last deduction timestamp, it starts IO work on the service's scope to
 * refresh allowedMinutes and the foreground notification. Subscribed users get Int.MAX_VALUE
 * minutes. Otherwise a heartbeat credit event sets the minutes, and if there is no event, a
 * missing or zero balance ends the session through onCreditsDepleted. Notification and depletion
 * calls switch back to the main thread.
 */
package com.fast.voicevpn.service

import android.os.CountDownTimer
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.notifications.NotificationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Internal helper class for CountDownTimer.
 */
internal class CreditCountDownTimer(private val service: TProxyService, private val vpnName: String) : CountDownTimer(Long.MAX_VALUE, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        val now = System.currentTimeMillis()
        val elapsed = now - service.lastCreditDeductionTimestamp
        // Thirty minutes is 1,800,000 ms. Because this check runs on every one-second tick, a
        // deduction happens at most once per half hour and at most about a second late.
        if (elapsed >= 30 * 60 * 1000L) {
            // The timestamp moves forward before the coroutine starts, so ticks that arrive while
            // the database work is still running do not start a second deduction.
            service.lastCreditDeductionTimestamp = now
            service.scope.launch(Dispatchers.IO) {
                // Check subscription status first
                val subUntil = DBManager.stateDao.getSubscriptionUntilDate()
                val now = System.currentTimeMillis()
                // A subscription end time later than now skips the credit charge entirely.
                if (subUntil > now) {
                    // User is subscribed, show unlimited minutes
                    service.allowedMinutes = Int.MAX_VALUE
                    withContext(Dispatchers.Main) {
                        service.notificationManager.notify(TProxyService.VPN_SERVICE_NOTIFICATION_ID, service.createNotification(vpnName))
                    }
                } else {
                    val sessionId = service.currentSessionId?.toString() ?: "unknown_session"
                    val heartbeatEvent = DBManager.creditEventDao.onVpnHeartbeat(sessionId, "vpn_timer")
                    if (heartbeatEvent != null) {
                        // Each credit is worth 30 minutes, so a balance of 2 gives 60 minutes.
                        service.allowedMinutes = heartbeatEvent.balanceAfter * 30
                        withContext(Dispatchers.Main) {
                            service.notificationManager.notify(TProxyService.VPN_SERVICE_NOTIFICATION_ID, service.createNotification(vpnName))
                            // Check for low credit warning
                            val minutes = service.allowedMinutes
                            // A balance of 2 gives 60 minutes, which triggers the warning; a
                            // balance of 3 gives 90 minutes, which does not.
                            if (minutes in 1..60) {
                                NotificationHelper.showLowCreditWarning(service.applicationContext, service.allowedMinutes)
                            }
                        }
                    } else {
                        DBManager.creditEventDao.observeLatestBalance()
                        val lastEvent = DBManager.creditEventDao.getLastEvent()
                        // No recorded event counts as a zero balance, which leads to depletion.
                        val currentBalance = lastEvent?.balanceAfter ?: 0
                        if (currentBalance <= 0) {
                            withContext(Dispatchers.Main) {
                                service.onCreditsDepleted()
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Empty; with a Long.MAX_VALUE duration the countdown would not reach its end within any
     * realistic session.
     */
    override fun onFinish() {}
}
