package com.fast.voicevpn.activity

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fast.voicevpn.R
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.VoiceVpnDb
import com.fast.voicevpn.db.entity.State
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseProcessingActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun showsStoredPurchasingStateClosesOnDoneAndResetsIt() {
        DBManager.setTestDb(Room.inMemoryDatabaseBuilder(app, VoiceVpnDb::class.java).build())
        runBlocking { DBManager.stateDao.insert(State(key = "purchasing_state", intValue = 2L)) }

        val scenario = ActivityScenario.launchActivityForResult<PurchaseProcessingActivity>(Intent(app, PurchaseProcessingActivity::class.java))
        val title = app.getString(R.string.purchase_error_title)
        compose.waitUntil(10_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText(app.getString(R.string.purchase_error_button)).performClick()
        // getResult waits for the activity to finish.
        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
        // The stored state is reset to processing (0) a second after closing, also once the
        // finished activity is destroyed.
        scenario.close()
        val end = System.currentTimeMillis() + 5_000
        while (runBlocking { DBManager.stateDao.get("purchasing_state")?.intValue } != 0L) {
            check(System.currentTimeMillis() < end) { "purchasing_state not reset" }
            Thread.sleep(50)
        }
    }
}
