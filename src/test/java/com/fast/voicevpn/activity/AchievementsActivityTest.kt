package com.fast.voicevpn.activity

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.VoiceVpnDb
import com.fast.voicevpn.db.entity.AchievementProgress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AchievementsActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        DBManager.setTestDb(Room.inMemoryDatabaseBuilder(app, VoiceVpnDb::class.java).build())
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listsProgressScrollsToNotifiedTitleAndFiltersByCategory() {
        // The same asset the tracker reads: the first achievement is unlocked, the last one is
        // the title an unlock notification names.
        val json = JSONObject(app.assets.open("achievements.json").bufferedReader().use { it.readText() })
        val all = json.getJSONArray("achievements")
        val first = all.getJSONObject(0)
        val last = all.getJSONObject(all.length() - 1)
        val categories = json.getJSONArray("categories")
        val otherCategory = (0 until categories.length()).map { categories.getJSONObject(it) }
            .first { it.getString("id") != first.getString("category") }
        runBlocking {
            DBManager.achievementProgressDao.insert(
                AchievementProgress(achievementId = first.getString("id"), unlockedAt = System.currentTimeMillis())
            )
        }

        val intent = Intent(app, AchievementsActivity::class.java).putExtra("achievement_title", last.getString("title"))
        ActivityScenario.launch<AchievementsActivity>(intent)

        compose.waitUntil(10_000) { shown(last.getString("title")) }
        compose.onNodeWithText(last.getString("title")).assertIsDisplayed()

        // The header counts the unlocked one; "All" shows it, another category hides it.
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        compose.onNodeWithText("1/${all.length()}").assertExists()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(first.getString("title")))
        compose.onNodeWithText(otherCategory.getString("title")).performScrollTo().performClick()
        compose.waitUntil(5_000) { !shown(first.getString("title")) }
    }
}
