/*
 * Drives MainActivity's Compose screen under Robolectric against an in-memory database seeded as
 * on first install. A RuleChain prepares the database, the notification grant and the dialog queue
 * before the compose rule launches the activity. Helpers wait while idling the main looper, read
 * balances and state straight from the DAOs, and act as the system. They capture TProxyService
 * start requests and build the service from them. The tests cover connecting through VPN consent,
 * the notification banner and dialog across recreation, keeping the server choice, bug and
 * feedback drafts, drawer links, daily game and quiz credits, and the feedback prompt after three
 * sessions.
 */
package com.fast.voicevpn.component

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fast.voicevpn.R
import com.fast.voicevpn.activity.MainActivity
import com.fast.voicevpn.activity.WebViewActivity
import com.fast.voicevpn.db.CreditsStatesCallback
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.SeedServersCallback
import com.fast.voicevpn.db.VoiceVpnDb
import com.fast.voicevpn.helper.DialoguesHelper
import com.fast.voicevpn.service.TProxyService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    // Effects run on the main thread, as rememberCoroutineScope's do on a device.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    // A database seeded as on first install and the notification grant are in place before
    // MainActivity starts. The dialog queue is a process-wide object, so leftovers of other tests
    // are cleared.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // outerRule(...).around(compose) makes this before() run ahead of the compose rule, so the
        // activity never sees the real database or a missing grant.
        override fun before() {
            // Swapped in place, never unset: the Application's own coroutines may read it meanwhile.
            DBManager.setTestDb(
                Room.inMemoryDatabaseBuilder(app, VoiceVpnDb::class.java)
                    .addCallback(SeedServersCallback(app)).addCallback(CreditsStatesCallback()).build()
            )
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // The queue and pending collections are private members of a single shared object.
            // They are emptied by reflection so dialogs queued by an earlier test don't show up in
            // this one.
            listOf("queue", "pending").forEach { name ->
                (DialoguesHelper::class.java.getDeclaredField(name).apply { isAccessible = true }.get(DialoguesHelper) as MutableCollection<*>).clear()
            }
            // A stale true left by another test could hold back the next dialog, so the flag is
            // reset as well.
            DialoguesHelper::class.java.getDeclaredField("isShowing").apply { isAccessible = true }.setBoolean(DialoguesHelper, false)
        }
    }).around(compose)

    // Main-thread work (effects, broadcasts, toasts) runs while the condition is awaited.
    private fun await(timeoutMillis: Long, condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun str(id: Int) = app.getString(id)
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun shownCd(cd: String) = compose.onAllNodesWithContentDescription(cd).fetchSemanticsNodes().isNotEmpty()
    /**
     * Null when the ledger has no events. Otherwise it is the balance after the latest event.
     */
    private fun balance() = runBlocking { DBManager.creditEventDao.getLastEvent()?.balanceAfter }
    /**
     * Reads only the first column of the first row, so it suits single-value queries such as
     * COUNT(*).
     */
    private fun count(sql: String) = runBlocking(Dispatchers.IO) { DBManager.db.query(sql, null).use { it.moveToFirst(); it.getInt(0) } }

    private fun selectedServer() = runBlocking { DBManager.stateDao.getSelectedServerName() }

    // The seeded welcome balance and the server the screen picked from the seeded list.
    private fun awaitMainScreen() = await(10_000) { shown("6") && selectedServer()?.let { shown(it) } == true }

    // What TProxyService broadcasts when the tunnel comes up or goes down.
    private fun serviceBroadcast(action: String) {
        // setPackage keeps delivery inside the app, the same way the service's own broadcasts are
        // addressed.
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        // Lets the screen recompose from whatever state the receiver changed before the test
        // checks it.
        compose.waitForIdle()
    }

    // The next start request of TProxyService with this action, skipping others.
    private fun awaitServiceRequest(action: String): Intent {
        var request: Intent? = null
        await(10_000) {
            // generateSequence drains nextStartedService until it returns null. Requests with
            // other actions are consumed and lost, not kept for a later call.
            request = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == action }
            request != null
        }
        // waitUntil throws when the timeout passes, so reaching this line means a matching request
        // was found.
        return request!!
    }

    // The drawer's rows take their click action, as a tap on the opened drawer does.
    private fun tapInDrawer(text: String) =
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    // The tap outside a bottom sheet, on its scrim.
    private fun tapOutsideSheet() = compose.onNode(
        SemanticsMatcher("sheet scrim") {
            // The scrim is taken to be the only node with traversal index 1 and a click action. If
            // the sheet's semantics change, onNode finds none or several and fails.
            it.config.getOrNull(SemanticsProperties.TraversalIndex) == 1f && SemanticsActions.OnClick in it.config
        }
    ).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun showsSeededServerBalanceAndButtons() {
        awaitMainScreen()
        // awaitMainScreen has already seen the seeded balance of 6 and the selected server name.
        assertTrue(shownCd("connect_button"))
        listOf(R.string.achievements, R.string.stats, R.string.free_credits, R.string.buy_credits, R.string.games, R.string.quizzes)
            .forEach { assertTrue(str(it), shown(str(it))) }
    }

    @Test
    fun vpnButtonConnectsThroughConsentAndDisconnects() {
        awaitMainScreen()
        compose.onNodeWithContentDescription("connect_button").performClick()
        compose.waitForIdle()
        // The system's VPN consent screen is answered with OK, after which the system keeps it.
        val consent = shadowOf(compose.activity).nextStartedActivityForResult
        // Answers the consent activity the connect click started. The screen then carries on with
        // the start request that follows.
        shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // From here prepare reports consent as already given, so a later connect starts no consent
        // screen.
        ShadowVpnService.setPrepareResult(null)
        // The system's part: it creates the service for the request and hands it each command.
        val service = Robolectric.buildService(TProxyService::class.java, awaitServiceRequest(TProxyService.START_VPN_SERVICE_ACTION_NAME))
            .create().startCommand(0, 1)
        try {
            await(10_000) { shownCd("disconnect_button") && shownCd("traffic_label") }
            // The seeded 6 minus the 2-credit connect charge leaves 4.
            assertEquals(4, balance())

            compose.onNodeWithContentDescription("disconnect_button").performClick()
            // The stop request goes to the same service instance with a new start id, as the
            // system would deliver it.
            service.withIntent(awaitServiceRequest(TProxyService.STOP_VPN_SERVICE_ACTION_NAME)).startCommand(0, 2)
            await(10_000) { shownCd("connect_button") && !TProxyService.isRunning() }
        } finally {
            // In finally, so the service is torn down even when an await times out and cannot
            // carry into the next test.
            service.destroy()
        }
    }

    @Test
    fun permissionBannerAsksForNotificationsWithoutConnecting() {
        // Denied before recreate, so the new activity starts without the grant and shows the
        // banner.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.activityRule.scenario.recreate()
        await(10_000) { shown("Turn on") }
        compose.onNodeWithText("Turn on").performClick()
        compose.waitForIdle()

        // The user allows notifications in the system prompt.
        val request = shadowOf(compose.activity).lastRequestedPermission
        // The grant is recorded before the result arrives, so any check made while handling it
        // sees notifications as allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Delivers the permission result straight to the activity, standing in for the system
        // prompt.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        await(5_000) { !shown("Turn on") }
        // A grant asked for by the banner starts no connection: no VPN consent, no service start.
        assertTrue(generateSequence { shadowOf(compose.activity).nextStartedActivityForResult }
            .all { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" })
        assertNull(generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == TProxyService.START_VPN_SERVICE_ACTION_NAME })
        assertTrue(shownCd("connect_button"))
    }

    @Test
    fun disconnectBroadcastStopsAVpnConnectedAfterTheScreenOpened() {
        awaitMainScreen()
        // Set before the click, so this connect skips the consent screen and goes straight to a
        // service start request.
        ShadowVpnService.setPrepareResult(null)
        compose.onNodeWithContentDescription("connect_button").performClick()
        val service = Robolectric.buildService(TProxyService::class.java, awaitServiceRequest(TProxyService.START_VPN_SERVICE_ACTION_NAME))
            .create().startCommand(0, 1)
        try {
            await(10_000) { shownCd("disconnect_button") && shownCd("traffic_label") }
            // What the server-switch notification's Disconnect action sends.
            serviceBroadcast("com.fast.voicevpn.ACTION_DISCONNECT_VPN")
            // The await doubles as the assertion: it times out and fails unless the broadcast led
            // to a stop request.
            awaitServiceRequest(TProxyService.STOP_VPN_SERVICE_ACTION_NAME)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun notificationDialogShowsAgainAfterRotationWhileItWasOpen() {
        awaitMainScreen()
        // Denied only after the screen is up, so it is the connect tap that meets the missing
        // permission and shows a dialog.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.onNodeWithContentDescription("connect_button").performClick()
        await(5_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Kept so the dialog shown after recreation can be told apart from this one by identity.
        val first = ShadowDialog.getLatestDialog()

        // Rotated while the dialog is open: it goes away with the old activity, unanswered.
        compose.activityRule.scenario.recreate()
        awaitMainScreen()
        compose.onNodeWithContentDescription("connect_button").performClick()
        // !== rules out the first dialog, so only a new dialog shown by the recreated activity
        // ends the wait.
        await(5_000) { ShadowDialog.getLatestDialog().let { it !== first && it?.isShowing == true } }
    }

    @Test
    fun serverSheetListsAutomaticAndServersAndKeepsTheChoice() {
        awaitMainScreen()
        compose.onNodeWithContentDescription("server_picker").performClick()
        await(5_000) { shownCd("server_item_Netherlands") }
        assertTrue(shownCd("server_item_" + str(R.string.automatic_server_choice)))
        assertTrue(shownCd("server_item_Germany"))

        val before = selectedServer()!!
        // Picks whichever of the two differs from the current selection, so the tap always changes
        // it whatever the seeding chose.
        val choice = if (before == "Netherlands") "Germany" else "Netherlands"
        compose.onNodeWithContentDescription("server_item_$choice").performClick()
        await(5_000) { selectedServer() == choice }
        compose.activityRule.scenario.recreate()
        // After recreation the name can only come from the stored selection, and the old name must
        // be gone.
        await(10_000) { shown(choice) && !shown(before) }
    }

    @Test
    fun bugReportSheetKeepsDraftOnCloseAndStoresSubmission() {
        awaitMainScreen()
        tapInDrawer(str(R.string.report_bug))
        compose.onNode(hasSetTextAction()).performTextInput("App froze")
        // Closing by the scrim rather than by submitting must keep the typed text as a bug draft.
        tapOutsideSheet()
        await(5_000) { runBlocking { DBManager.bugsAndFeedbacksDao.getDraftByKind("bug") }?.text == "App froze" }

        tapInDrawer(str(R.string.report_bug))
        // Reopening the sheet shows the saved draft text again.
        await(5_000) { shown("App froze") }
        compose.onNodeWithText("Submit Bug Report").performSemanticsAction(SemanticsActions.OnClick)
        await(5_000) { shown(str(R.string.bug_report_thanks)) }
        // Submitting removes the draft and leaves exactly one submitted row with the same text.
        assertNull(runBlocking { DBManager.bugsAndFeedbacksDao.getDraftByKind("bug") })
        assertEquals(1, count("SELECT COUNT(*) FROM bugs_and_feedbacks WHERE kind = 'bug' AND is_submitted = 1 AND text = 'App froze'"))
    }

    @Test
    fun feedbackSheetKeepsDraftOnCloseAndStoresSubmission() {
        awaitMainScreen()
        tapInDrawer(str(R.string.give_feedback))
        // The fourth star gives rating 4, which the draft and the submitted row must both carry.
        compose.onNodeWithContentDescription("rating_star_4").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Fast servers")
        tapOutsideSheet()
        await(5_000) {
            runBlocking { DBManager.bugsAndFeedbacksDao.getDraftByKind("feedback") }?.let { it.text == "Fast servers" && it.rating == 4 } == true
        }

        tapInDrawer(str(R.string.give_feedback))
        await(5_000) { shown("Fast servers") }
        compose.onNodeWithText(str(R.string.feedback_submit)).performSemanticsAction(SemanticsActions.OnClick)
        await(5_000) { shown(str(R.string.feedback_thanks)) }
        assertEquals(1, count("SELECT COUNT(*) FROM bugs_and_feedbacks WHERE kind = 'feedback' AND is_submitted = 1 AND rating = 4"))
    }

    @Test
    fun drawerLinkOpensWebViewActivityWithItsTitle() {
        awaitMainScreen()
        val title = str(R.string.title_privacy_policy)
        tapInDrawer(title)
        // The drawer starts the page through the application, so the intent is read from the app's
        // shadow.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component?.className)
        assertEquals(title, started.getStringExtra(WebViewActivity.EXTRA_TITLE))
        assertEquals(str(R.string.url_privacy), started.getStringExtra(WebViewActivity.EXTRA_URL))

        // The page's bar shows the title beside the drawer row that already holds it.
        ActivityScenario.launch<WebViewActivity>(started)
        // At least two nodes are needed: the drawer row that already holds the title and the
        // page's bar.
        await(5_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().size >= 2 }
    }

    @Test
    fun gamesAndQuizzesAddOneCreditOncePerDay() {
        awaitMainScreen()
        // performScrollTo brings the button into view first, since the list may place it below the
        // visible area.
        fun tap(id: Int) = compose.onNodeWithText(str(id)).performScrollTo().performClick()

        tap(R.string.games)
        await(5_000) { ShadowToast.getTextOfLatestToast() == str(R.string.toast_game_quiz_rewarded) }
        // 6 seeded plus 1 for the first game opened today gives 7.
        assertEquals(7, balance())
        // Cleared so the next await can only match a toast from the second tap.
        ShadowToast.reset()
        tap(R.string.games)
        await(5_000) { ShadowToast.getTextOfLatestToast() == str(R.string.toast_game_quiz_already_rewarded) }
        assertEquals(7, balance())

        tap(R.string.quizzes)
        // Quizzes have their own daily credit, so 7 + 1 gives 8 even though games already paid
        // today.
        await(5_000) { balance() == 8 }
    }

    @Test
    fun feedbackPromptAppearsAfterThirdFinishedSession() {
        awaitMainScreen()
        for (session in 1..3) {
            // No prompt is showing before each round, so it cannot appear before the third session
            // ends.
            assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
            // A start and stop broadcast pair stands in for one session that came up and went
            // down.
            serviceBroadcast(TProxyService.START_VPN_SERVICE_ACTION_NAME)
            serviceBroadcast(TProxyService.STOP_VPN_SERVICE_ACTION_NAME)
            // Waits for the count to reach the round number, so each pair is counted before the
            // next one starts.
            await(5_000) { runBlocking { DBManager.stateDao.getSuccessfulSessionCount() } == session }
        }
        // After the third session the prompt dialog appears, and its positive button leads to the
        // feedback sheet.
        await(5_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await(5_000) { shown(str(R.string.feedback_title)) }
    }
}
