/*
 * Exercises the database as freshDatabase opens it before each test, with seeded servers and a
 * six-credit welcome event. Further tests cover a destructive rebuild that seeds again, the ledger
 * rules behind connects, heartbeats, games, ads and purchases, sessions, and the state helpers.
 * Balances come from the last event's balanceAfter, so each check reflects the running total after
 * the most recent write.
 */
package com.fast.voicevpn.db

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.fast.voicevpn.freshDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The database as the Application opens it: seeded, with the credit ledger's rules and the state helpers. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * A getter rather than a stored value, so it always reads the DAO of the database opened for
     * the current test.
     */
    private val credits get() = DBManager.creditEventDao

    /**
     * The seeded welcome event means the ledger is never empty, so the !! holds in these tests.
     */
    private suspend fun balance() = credits.getLastEvent()!!.balanceAfter

    @Before
    fun openDatabase() = freshDatabase()

    @Test
    fun newDatabaseIsSeededWithServersAndWelcomeBonus() = runBlocking {
        val servers = DBManager.serverDao.getAll()
        assertTrue(servers.size >= 3)
        assertTrue(servers.all { it.vlessLink.startsWith("vless://") && it.hostname.isNotEmpty() })
        // Every seeded server has its own country code.
        assertEquals(servers.size, servers.map { it.countryCode }.distinct().size)
        val welcome = credits.getAll().single()
        assertEquals("welcome_bonus", welcome.kind)
        assertEquals(6, welcome.balanceAfter)
    }

    @Test
    fun destructiveRebuildSeedsServersAndWelcomeBonusAgain() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A bare SQLite file marked version 2 gives Room no migration path. The fallback then
        // rebuilds the tables, and the seeding callbacks fill them again.
        context.openOrCreateDatabase("old.db", Context.MODE_PRIVATE, null).use { it.version = 2 }
        val db = Room.databaseBuilder(context, VoiceVpnDb::class.java, "old.db")
            .fallbackToDestructiveMigration(true)
            .addCallback(SeedServersCallback(context))
            .addCallback(CreditsStatesCallback())
            .build()
        assertTrue(db.serverDao().getAll().isNotEmpty())
        assertEquals(6, db.creditEventDao().getLastEvent()!!.balanceAfter)
    }

    @Test
    fun connectCostsTwoOnceWithinTheDedupWindowAndOpensASession() = runBlocking {
        // Returns the charge event together with the id of the session it opened.
        val (charged, sessionId) = credits.onConnectionInitiated(networkType = "wifi")
        assertEquals(-2, charged.delta)
        assertEquals(4, balance())
        // The charge is keyed by its session id, which ties each connect charge to one session.
        assertEquals(sessionId.toString(), charged.dedupKey)
        // A second connect within 10 s is charged 0 but still opens a session, which is why two
        // sessions exist.
        assertEquals(0, credits.onConnectionInitiated().first.delta) // again within 10 s
        assertEquals(4, balance())
        assertEquals(2, DBManager.sessionDao.getAll().size)
    }

    @Test
    fun freeRestoreConnectsForFree() = runBlocking {
        // A free restore leaves the seeded 6 untouched.
        assertEquals(0, credits.onConnectionInitiated(freeRestore = true).first.delta)
        assertEquals(6, balance())
    }

    @Test
    fun activeSubscriptionConnectsForFree() = runBlocking {
        // The subscription ends a minute from now, so it is active while this connect is charged.
        DBManager.stateDao.setSubscriptionUntilDate(System.currentTimeMillis() + 60_000)
        assertEquals(0, credits.onConnectionInitiated().first.delta)
        assertEquals(6, balance())
    }

    @Test
    fun heartbeatDeductsOncePerWindowAndNeverBelowZero() = runBlocking {
        // The first heartbeat for session "7" takes 1 (6 to 5), and a second in the same window
        // charges nothing and returns null.
        assertEquals(-1, credits.onVpnHeartbeat("7")!!.delta)
        assertNull(credits.onVpnHeartbeat("7"))
        // Each session has its own window; the balance runs down to zero and stops there.
        repeat(10) { credits.onVpnHeartbeat("s$it") }
        assertEquals(0, balance())
        // At zero balance a heartbeat writes no event, even for a session with no earlier charge.
        assertNull(credits.onVpnHeartbeat("other"))
    }

    @Test
    fun gamesQuizzesAdsAndPurchasesCreditTheLedgerAndQueueEachEventForSync() = runBlocking {
        // The second value is the credit granted. A game pays once a day, and quizzes keep a
        // separate allowance.
        assertEquals(1, credits.onGameQuizOpened("games").second)
        assertEquals(0, credits.onGameQuizOpened("games").second)
        assertEquals(1, credits.onGameQuizOpened("quizzes").second)
        // The first three ads pay 2, 3 and 4, which is 9 in all.
        assertEquals(listOf(2, 3, 4), (1..3).map { credits.onAdWatched(it, "REWARDED").second })
        assertEquals(50, credits.onIapPurchase(50, "order-1").second)
        // 6 seeded + 2 from games and quizzes + 9 from ads + 50 purchased = 67.
        assertEquals(6 + 2 + 9 + 50, balance())
        // A fourth ad is rejected with an exception rather than credited.
        assertTrue(runCatching { credits.onAdWatched(4) }.isFailure)

        val queued = DBManager.pendingSyncMutationDao.getOldest(100)
        assertTrue(queued.all { it.tableName == "credit_events" && it.operation == "insert" })
        // Each non-welcome event is queued exactly once by its id, and the seeded welcome event is
        // never queued.
        assertEquals(credits.getAll().filter { it.kind != "welcome_bonus" }.map { it.id.toString() }.toSet(), queued.map { it.localRef }.toSet())
    }

    @Test
    fun sessionsStartAndEndWithTheirCounts() = runBlocking {
        val session = DBManager.sessionDao.startSession(6, "wifi")
        assertNull(session.endedAt)
        // endSession returns the updated row, which carries the end time, byte counts and reason
        // given here.
        val ended = DBManager.sessionDao.endSession(session.id, 100, 200, "user_stop", null)!!
        assertNotNull(ended.endedAt)
        assertEquals(100L to 200L, ended.bytesUp to ended.bytesDown)
        assertEquals("user_stop", ended.disconnectReason)
    }

    @Test
    fun stateHelpersKeepServersSubscriptionAndFeedbackPromptCounters() = runBlocking {
        val state = DBManager.stateDao
        // The seeded selection names a server that exists.
        val firstName = state.getSelectedServerName()!!
        assertNotNull(DBManager.serverDao.getByName(firstName))
        // The setter takes a name that matches no seeded server and reads it back unchanged.
        state.setSelectedServerName("Other")
        assertEquals("Other", state.getSelectedServerName())
        assertNull(state.getLastUsedServerName())
        state.setLastUsedServerName(firstName)
        assertEquals(firstName, state.getLastUsedServerName())
        // With no subscription stored, the end date reads as 0.
        assertEquals(0L, state.getSubscriptionUntilDate())
        state.setSubscriptionUntilDate(1234L)
        assertEquals(1234L, state.getSubscriptionUntilDate())
        repeat(3) { state.incrementSuccessfulSessionCount() }
        assertEquals(3, state.getSuccessfulSessionCount())
        assertFalse(state.hasFeedbackPromptBeenShown())
        state.setFeedbackPromptShown()
        assertTrue(state.hasFeedbackPromptBeenShown())
        state.setFeedbackPromptLaterTimestamp(99L)
        assertEquals(99L, state.getFeedbackPromptLaterTimestamp())
    }
}
