/*
 * Covers install-referral attribution. In the test environment there is no store referrer service,
 * so processIfNeeded leaves the processed flag unset in the "referral" preferences and records no
 * action, which lets a later start retry. recordInstallReferral stores a trimmed, non-blank
 * referrer as one referral_install action whose JSON extra keeps quotes intact and names its
 * source.
 */
package com.fast.voicevpn.billing

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.fast.voicevpn.achievement.TestEnv
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.service.ReferralAttribution
import com.fast.voicevpn.service.ReferralService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Install referral (service/ReferralAttribution, ReferralService). */
@RunWith(RobolectricTestRunner::class)
class ReferralTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() = TestEnv.freshDb(app)

    @Test
    fun withoutStoreServiceTheCheckStaysPendingForNextStart() {
        ReferralAttribution(app).processIfNeeded()
        // Runs anything processIfNeeded posted to the main thread before the preferences and
        // actions are read.
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = app.getSharedPreferences("referral", Context.MODE_PRIVATE)
        assertFalse(prefs.getBoolean("install_referrer_processed", false))
        assertTrue(TestEnv.io { DBManager.actionDao.getAll() }.isEmpty())
    }

    @Test
    fun referrerIsStoredAsEscapedAction() {
        TestEnv.io { ReferralService.recordInstallReferral(app, " utm_source=\"friend\" ") }
        // A blank referrer stores nothing, so single() below also proves that this second call
        // wrote no row.
        TestEnv.io { ReferralService.recordInstallReferral(app, "  ") }

        val action = TestEnv.io { DBManager.actionDao.getAll() }.single()
        assertEquals("referral_install", action.type)
        val json = JSONObject(action.extraJson!!)
        // The surrounding spaces are trimmed, and the escaped quotes come back unchanged from the
        // JSON.
        assertEquals("utm_source=\"friend\"", json.getString("referrer"))
        assertEquals("install_referrer", json.getString("source"))
    }
}
