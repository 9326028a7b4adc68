/*
 * Tracks the premium flow to set allowedMinutes, which slow-server detection also reads as trial
 * time. Each emission updates the minutes, and only while running does it also refresh the service
 * notification on the main thread.
 */
package com.fast.voicevpn.service

import com.fast.voicevpn.billing.BillingManager
import com.fast.voicevpn.db.DBManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TProxyService.watchPremium() {
    BillingManager.isPremium.collect { premium ->
        // Premium users are unlimited; otherwise each credit buys 30 minutes.
        if (premium) {
            this.allowedMinutes = Int.MAX_VALUE
        } else {
            val lastEvent = DBManager.creditEventDao.getLastEvent()
            // Example: a balance of 4 gives 120 minutes, and no event gives 0.
            this.allowedMinutes = (lastEvent?.balanceAfter ?: 0) * 30
        }

        // return@collect skips just this emission's notification, and collecting continues.
        if (!this.isRunning) return@collect

        withContext(Dispatchers.Main) {
            // Reusing the service notification's id replaces the existing notification.
            this@watchPremium.notificationManager.notify(
                TProxyService.VPN_SERVICE_NOTIFICATION_ID,
                this@watchPremium.createNotification(this@watchPremium.currentConfigName)
            )
        }
    }
}
