/*
 * At process start, sets up the database, notification and billing singletons in that order, then
 * runs the referral attribution check. Application.onCreate runs on the main thread before any
 * activity, service or receiver of the app is created.
 */
package com.fast.voicevpn

import android.app.Application
import com.fast.voicevpn.billing.BillingManager
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.notifications.NotificationHelper
import com.fast.voicevpn.service.ReferralAttribution

class VoiceVpnApp : Application() {
    override fun onCreate() {
        super.onCreate()
        DBManager.init(this)
        NotificationHelper.init(this)
        BillingManager.init(this)
        ReferralAttribution(this).processIfNeeded()
    }
}
