/*
 * Robolectric tests that run TProxyService end to end against an in-memory Room database. Each
 * test seeds a server and credits, then asks the service to start, stop, switch or report status
 * through its static helpers. The test itself plays the system's part: it builds the service from
 * the recorded start intent and hands later intents to the same controller. Results are read from
 * broadcasts, the written config files, the credit ledger, session rows, toasts, notifications and
 * the quick-settings tile. The service works on its own thread, so checks poll with waitFor while
 * idling the main looper.
 */
package com.fast.voicevpn.service

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.service.quicksettings.Tile
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.fast.voicevpn.R
import com.fast.voicevpn.Settings
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.VoiceVpnDb
import com.fast.voicevpn.db.entity.Server
import com.fast.voicevpn.helper.LinkHelper
import com.fast.voicevpn.notifications.ServerSwitchNotificationService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TProxyServiceTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Every ServiceController a test builds, kept so tearDown can destroy them even when the test
     * fails partway through.
     */
    private val controllers = mutableListOf<ServiceController<*>>()

    /**
     * Two well-formed share links with different hosts and transports; the assertions look for
     * each host name in the generated Xray config to tell which server is active.
     */
    private val frankfurt = "vless://5f0e8a5e-1b2c-4d3e-9f00-123456789abc@fra.example.com:443" +
        "?type=tcp&security=tls&sni=fra.example.com#Frankfurt"
    private val paris = "vless://6a1f9b6f-2c3d-4e4f-8a11-23456789abcd@par.example.com:8443" +
        "?type=ws&security=tls&path=%2Fws&sni=par.example.com#Paris"

    @Before
    fun setUp() {
        // A new in-memory database for every test, handed to DBManager, so servers, credits and
        // sessions never carry over from an earlier test.
        DBManager.setTestDb(Room.inMemoryDatabaseBuilder(app, VoiceVpnDb::class.java).build())
        SessionStatsTracker.reset()
        // This flag and SessionStatsTracker are static and outlive a test, so they are reset here;
        // the balance checks below expect the start to be charged.
        TProxyService.freeNextVpnStart = false
        ShadowVpnService.setPrepareResult(null) // the user has granted VPN consent
    }

    @After
    fun tearDown() {
        // runCatching stops one failing destroy from skipping the others or hiding the test's own
        // failure.
        controllers.forEach { runCatching { it.destroy() } }
        // Waits for the last stats job before the database closes beneath it, which could
        // otherwise happen while the job still uses it.
        runBlocking { SessionStatsTracker.lastJob?.join() }
        DBManager.db.close()
    }

    /**
     * Inserts a server, buys credits through the IAP path only when credits is positive (with a
     * purchase id unique to the server), and by default makes it the selected server.
     */
    private fun seed(name: String, link: String, credits: Int, select: Boolean = true) = runBlocking {
        DBManager.serverDao.insert(Server(hostname = "$name.example.com", countryCode = "DE", name = name, vlessLink = link))
        if (credits > 0) DBManager.creditEventDao.onIapPurchase(credits, "test-$name")
        if (select) DBManager.stateDao.setSelectedServerName(name)
    }

    private fun balance() = runBlocking { DBManager.creditEventDao.getLastEvent()?.balanceAfter }

    /**
     * Polls up to 500 times, sleeping 20 ms each round, so a condition gets at least 10 seconds of
     * wall time; each round also idles the main looper, which runs posted toasts, receivers and
     * timer ticks.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(500) {
            if (cond()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Takes the next service start the app asked for, skipping other services. */
    private fun nextStart(cls: Class<*>): Intent {
        while (true) {
            // nextStartedService removes the oldest recorded start, so a skipped start of another
            // service is gone for good; an empty queue fails the test instead of looping forever.
            val intent = shadowOf(app).nextStartedService ?: throw AssertionError("no start of ${cls.simpleName}")
            if (intent.component?.className == cls.name) return intent
        }
    }

    /** Runs the system's part: creates the service for the start request and hands it the intent. */
    private fun launchService(): ServiceController<TProxyService> =
        Robolectric.buildService(TProxyService::class.java, nextStart(TProxyService::class.java))
            .create().startCommand(0, 1).also { controllers += it }

    /**
     * Hands the next recorded TProxyService start to the already-created service as a new
     * onStartCommand; this is how stop, status and newConfig reach it after connect.
     */
    private fun ServiceController<TProxyService>.deliverNext() =
        withIntent(nextStart(TProxyService::class.java)).startCommand(0, 2)

    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    private fun connect(): ServiceController<TProxyService> {
        TProxyService.start(app, check = true)
        val controller = launchService()
        // Waits for the VpnStart broadcast as well as isRunning, since callers read that broadcast
        // right away and the two need not appear together.
        waitFor("VPN running") { TProxyService.isRunning() && broadcasts(TProxyService.START_VPN_SERVICE_ACTION_NAME).isNotEmpty() }
        return controller
    }

    @Test
    fun connectWritesConfigsOpensTunnelChargesAndAnnounces() {
        seed("Frankfurt", frankfurt, credits = 6)
        val controller = connect()
        val settings = Settings(app)

        assertTrue(settings.xrayConfig().readText().contains("fra.example.com"))
        val tunnel = settings.tun2socksConfig().readText()
        assertTrue(tunnel.contains("socks5:") && tunnel.contains("port: ${settings.socksPort}"))
        assertNotNull("native tunnel answers stats", TProxyService.stats)
        // Seeded with 6 credits, the balance is 4 after connect, so starting a session costs 2
        // credits.
        assertEquals(4, balance())
        val sessions = runBlocking { DBManager.sessionDao.getAll() }
        assertEquals(1, sessions.size)
        assertEquals("Frankfurt", sessions[0].serverName)
        // A null endedAt marks the session as still open while the VPN runs.
        assertNull(sessions[0].endedAt)

        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertNotNull(notification)
        assertEquals(app.getString(R.string.vpnStop), notification.actions.single().title.toString())
        assertEquals("Frankfurt", broadcasts(TProxyService.START_VPN_SERVICE_ACTION_NAME).last().getStringExtra("profile"))
    }

    @Test
    fun statusAnswersRunning() {
        seed("Frankfurt", frankfurt, credits = 6)
        val controller = connect()
        TProxyService.status(app)
        // status only records a start request; the running service sees it once deliverNext passes
        // it on.
        controller.deliverNext()
        waitFor("status broadcast") { broadcasts(TProxyService.STATUS_VPN_SERVICE_ACTION_NAME).isNotEmpty() }
        assertTrue(broadcasts(TProxyService.STATUS_VPN_SERVICE_ACTION_NAME).last().getBooleanExtra("isRunning", false))
    }

    @Test
    fun newConfigSwitchesToTheSelectedServer() {
        seed("Frankfurt", frankfurt, credits = 6)
        val controller = connect()
        // Paris is inserted and selected while Frankfurt's session is running; with credits 0,
        // seed adds no purchase event.
        seed("Paris", paris, credits = 0)
        TProxyService.newConfig(app)
        controller.deliverNext()
        waitFor("NewConfig broadcast") { broadcasts(TProxyService.NEW_CONFIG_SERVICE_ACTION_NAME).isNotEmpty() }

        assertEquals("Paris", broadcasts(TProxyService.NEW_CONFIG_SERVICE_ACTION_NAME).last().getStringExtra("profile"))
        assertTrue(Settings(app).xrayConfig().readText().contains("par.example.com"))
        assertTrue(TProxyService.isRunning())
        // The toast is posted to the main thread, so the looper must idle before the latest toast
        // reads Paris.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Paris", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun stopClosesSessionAndBroadcastsStop() {
        seed("Frankfurt", frankfurt, credits = 6)
        val controller = connect()
        TProxyService.stop(app)
        controller.deliverNext()
        // stopVPN broadcasts VpnStop, then VpnStatus, then stops the service, on the service's thread.
        waitFor("VpnStop broadcast and stopSelf") {
            broadcasts(TProxyService.STOP_VPN_SERVICE_ACTION_NAME).isNotEmpty() && shadowOf(controller.get()).isStoppedBySelf
        }

        assertFalse(TProxyService.isRunning())
        // The last status broadcast, sent after VpnStop, must report false; the default of true
        // makes a missing extra fail the test.
        assertFalse(broadcasts(TProxyService.STATUS_VPN_SERVICE_ACTION_NAME).last().getBooleanExtra("isRunning", true))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // The session is closed in SessionStatsTracker's job, so the test waits for that job
        // before reading endedAt.
        runBlocking { SessionStatsTracker.lastJob?.join() }
        val session = runBlocking { DBManager.sessionDao.getAll() }.single()
        assertNotNull(session.endedAt)
        assertEquals("user_stop", session.disconnectReason)
    }

    @Test
    fun malformedLinkShowsItsErrorAndBuildsNoTunnel() {
        val broken = "vless://not-a-share-link"
        seed("Broken", broken, credits = 6)
        // The expected toast is whatever LinkHelper throws for this link, so the test follows
        // LinkHelper's wording rather than a fixed text.
        val expected = runCatching { LinkHelper(Settings(app), broken).json() }.exceptionOrNull()?.message
        assertNotNull("LinkHelper rejects the link", expected)

        TProxyService.start(app, check = true)
        val controller = launchService()
        waitFor("service gives up") { shadowOf(controller.get()).isStoppedBySelf }
        // Runs the toast that the service posted to the main thread while giving up.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(expected, ShadowToast.getTextOfLatestToast())
        assertFalse(TProxyService.isRunning())
        assertTrue(broadcasts(TProxyService.START_VPN_SERVICE_ACTION_NAME).isEmpty())
        // The balance stays at 6: a link that fails to parse ends the start before any charge or
        // session row.
        assertEquals(6, balance())
        assertTrue(runBlocking { DBManager.sessionDao.getAll() }.isEmpty())
    }

    @Test
    fun creditTimerChargesHeartbeatAndStopsAtZero() {
        seed("Frankfurt", frankfurt, credits = 3)
        val controller = connect()
        val service = controller.get()
        // 3 credits minus the 2-credit start charge leaves 1, enough for exactly one heartbeat.
        assertEquals(1, balance())
        // The timer is created after connect returns; waiting for it keeps the idleFor below from
        // firing before there is a timer to tick.
        waitFor("duration timer") { service.countDownTimer != null }

        // 30 minutes pass: one heartbeat credit is charged.
        service.lastCreditDeductionTimestamp = 0L
        // With the last deduction at time 0, the elapsed time looks far longer than 30 minutes,
        // and one simulated second is enough for the timer to tick and charge.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The balance goes from 1 to 0 and allowedMinutes reaches 0, so one heartbeat costs 1
        // credit.
        waitFor("heartbeat") { balance() == 0 && service.allowedMinutes == 0 }
        assertTrue(TProxyService.isRunning())

        // The next 30 minutes find no credit left: the VPN stops with its toast.
        service.lastCreditDeductionTimestamp = 0L
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("VPN stopped") { !TProxyService.isRunning() }
        // The extra 200 ms lets the time-up toast, posted after the stop, reach the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("Your time is up. The VPN connection has been stopped.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, balance())
    }

    @Test
    fun slowServerRaisesTheServerProblemNotification() {
        seed("Frankfurt", frankfurt, credits = 6)
        // A one-second detection window, read from the settings preferences, lets slow-server
        // detection fire well inside waitFor's 10 seconds.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("slowServerDetectionWindowSeconds", 1).commit()
        connect()
        // The tunnel stand-in receives nothing, so less than the threshold arrives within the window.
        waitFor("slow server detected") { ServerSwitchNotificationService.currentReason() == "slow_server" }
        val notifications = app.getSystemService(NotificationManager::class.java)
        waitFor("server problem notification") { notifications.activeNotifications.any { it.id == 2001 } }
        // Cancelled so that the notification service's static state does not carry into the next
        // test.
        ServerSwitchNotificationService.cancelNotification(app)
    }

    @Test
    fun tileTogglesVpnAndShowsState() {
        seed("Frankfurt", frankfurt, credits = 6)
        // The tile service is built without a start intent; its onClick below records a
        // TProxyService start, which launchService then creates.
        val tileController = Robolectric.buildService(VpnTileService::class.java).create().also { controllers += it }
        val tile = tileController.get().qsTile
        // Starting from inactive makes the first click connect and the second disconnect.
        tile.state = Tile.STATE_INACTIVE

        tileController.get().onClick()
        val controller = launchService()
        waitFor("VPN running") { TProxyService.isRunning() }
        // VpnStart reaches receiver/VpnActionReceiver, which forwards it to the tile.
        waitFor("tile update") { tile.state == Tile.STATE_ACTIVE || forwardTileUpdate(tileController) }
        assertEquals("Frankfurt", tile.label)

        tileController.get().onClick()
        // Passes the stop request from the second click to the running service.
        controller.deliverNext()
        waitFor("VPN stopped") { !TProxyService.isRunning() }
        waitFor("tile update") { tile.state == Tile.STATE_INACTIVE || forwardTileUpdate(tileController) }
    }

    /**
     * Always returns false, so the surrounding wait keeps polling until the tile state itself
     * changes.
     */
    private fun forwardTileUpdate(tileController: ServiceController<VpnTileService>): Boolean {
        val intent = shadowOf(app).nextStartedService ?: return false
        // A tile update arrives as a start of VpnTileService, and delivering it lets the tile
        // refresh; starts of other services are taken off the queue and dropped.
        if (intent.component?.className == VpnTileService::class.java.name) tileController.withIntent(intent).startCommand(0, 3)
        return false
    }

    @Test
    fun bootCompletedStartsVpnWhenEnabled() {
        seed("Frankfurt", frankfurt, credits = 6)
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("bootAutoStart", true).commit()

        // Addressed to this app's package so the app's own boot receiver gets it.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Idles so the boot receiver runs and records its start request before launchService reads
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        launchService()
        waitFor("VPN running") { TProxyService.isRunning() }
        // 6 minus the 2-credit start charge, the same as a manual connect.
        assertEquals(4, balance())
    }
}
