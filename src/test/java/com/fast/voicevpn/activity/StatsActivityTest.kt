package com.fast.voicevpn.activity

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.VoiceVpnDb
import com.fast.voicevpn.db.entity.Server
import com.fast.voicevpn.service.SessionStatsTracker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        DBManager.setTestDb(Room.inMemoryDatabaseBuilder(app, VoiceVpnDb::class.java).build())
        SessionStatsTracker.reset()
    }

    @Test
    fun showsLastSessionAndTotalsFromSessionsTableAndConnectNowReturns100() {
        runBlocking {
            DBManager.serverDao.insert(Server(hostname = "alpha.example.com", countryCode = "DE", name = "Alpha", vlessLink = "vless://x@alpha.example.com:443"))
            DBManager.stateDao.setSelectedServerName("Alpha")
            val session = DBManager.sessionDao.startSession(10, "wifi")
            DBManager.sessionDao.endSession(session.id, bytesUp = 1_048_576, bytesDown = 3_145_728, disconnectReason = "user", errorCode = null)
        }
        val intent = Intent(app, StatsActivity::class.java).putExtra("scrollToCurrentSession", true)
        val scenario = ActivityScenario.launchActivityForResult<StatsActivity>(intent)

        compose.waitUntil(10_000) { compose.onAllNodesWithText("LAST SESSION").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Disconnected (Not safe)").assertExists()
        compose.onAllNodesWithText("Alpha · DE").onFirst().assertExists()
        // Long-term totals come from the stored session: 1 MB up + 3 MB down.
        compose.onAllNodesWithText("4.0 MB").onFirst().assertExists()
        compose.onAllNodesWithText("Alpha").onFirst().assertExists()
        compose.onNodeWithText("USAGE SUMMARY").assertExists()

        compose.onNodeWithText("Connect Now").assertIsDisplayed().performClick()
        compose.waitForIdle()
        assertEquals(100, scenario.result.resultCode)
    }
}
