/*
 * Robolectric tests that call ServerSwitchReceiver.onReceive directly, once with a switch-now
 * intent and once with a disconnect intent. Each test then checks what the receiver left behind:
 * the broadcasts the shadow application recorded and the rows in a fresh database. setUp runs
 * before each test. It rebuilds the database through TestEnv and seeds three servers, one of them
 * marked as last used. The switch test polls with TestEnv.until because its reconnect broadcast
 * may arrive after onReceive returns. The disconnect test asserts as soon as onReceive returns, so
 * that broadcast must already have been sent by then.
 */
package com.fast.voicevpn.notifications

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.fast.voicevpn.achievement.TestEnv
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerSwitchReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Reads every intent sent through sendBroadcast in this test and keeps those with the given
     * action; Robolectric builds a new application for each test, so earlier tests add nothing.
     */
    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    @Before
    fun setUp() {
        TestEnv.freshDb(app)
        TestEnv.io {
            listOf("Frankfurt", "Paris", "Tokyo").forEach {
                DBManager.serverDao.insert(Server(hostname = "$it.example", countryCode = "DE", name = it, vlessLink = "vless://$it"))
            }
            // Frankfurt is the server reported as failing and Paris is the last used one, which
            // leaves Tokyo as the only server the switch may pick.
            DBManager.stateDao.setLastUsedServerName("Paris")
        }
    }

    @Test
    fun switchNowPicksAnotherServerFilesReportAndAsksReconnect() {
        ServerSwitchReceiver().onReceive(app, Intent(ServerSwitchReceiver.ACTION_SWITCH_NOW)
            .putExtra(ServerSwitchReceiver.EXTRA_SERVER_NAME, "Frankfurt")
            .putExtra(ServerSwitchReceiver.EXTRA_REASON, ServerSwitchReceiver.REASON_OFFLINE))

        TestEnv.until { broadcasts(ServerSwitchReceiver.ACTION_RECONNECT_VPN).isNotEmpty() }
        // Neither the failing server nor the last used one is picked.
        assertEquals("Tokyo", broadcasts(ServerSwitchReceiver.ACTION_RECONNECT_VPN).single()
            .getStringExtra(ServerSwitchReceiver.EXTRA_NEW_SERVER_NAME))
        assertEquals("Tokyo", TestEnv.io { DBManager.stateDao.getSelectedServerName() })
        // The receiver overwrites the last-used name with the failing server, replacing the Paris
        // set in setUp.
        assertEquals("Frankfurt", TestEnv.io { DBManager.stateDao.getLastUsedServerName() })
        // Reads the auto report straight from the bugs_and_feedbacks table; only the first row is
        // checked, so an extra report would not fail the test.
        val report = TestEnv.io { DBManager.db.query("SELECT text, kind FROM bugs_and_feedbacks", null) }
        assertTrue(report.moveToFirst())
        assertTrue(report.getString(0).startsWith("AUTO-REPORT") && report.getString(0).contains("Frankfurt"))
        assertEquals("bug", report.getString(1))
        assertTrue(broadcasts(ServerSwitchReceiver.ACTION_DISCONNECT_VPN).isEmpty())
    }

    @Test
    fun disconnectBroadcastsDisconnectOnly() {
        ServerSwitchReceiver().onReceive(app, Intent(ServerSwitchReceiver.ACTION_DISCONNECT)
            .putExtra(ServerSwitchReceiver.EXTRA_REASON, ServerSwitchReceiver.REASON_SLOW_SERVER)
            .putExtra(ServerSwitchReceiver.EXTRA_SERVER_NAME, "Frankfurt"))

        assertEquals(1, broadcasts(ServerSwitchReceiver.ACTION_DISCONNECT_VPN).size)
        assertTrue(broadcasts(ServerSwitchReceiver.ACTION_RECONNECT_VPN).isEmpty())
        assertTrue(!ServerSwitchNotificationService.isActive())
    }
}
