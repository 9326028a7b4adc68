/*
 * Keeps the app's modal alert dialogs in a queue so that only one is on screen at a time, and
 * gives each the same styling. The public show calls only enqueue a request that holds a weak
 * activity reference and a map of callbacks and values. tryShowNext then pops the oldest request,
 * showByType unpacks its map for a private builder, and that builder's onComplete hook releases
 * the queue so the next request can show. The queue, the per-type pending set, isShowing and
 * showing are shared state in one object, so a type that is queued or on screen cannot be queued
 * again until it completes. Every builder passes its dialog through applyVpnBranding before show.
 * Some builders also start activities, write credit events on the IO dispatcher or set
 * isZeroCreditsDialogOn.
 */
package com.fast.voicevpn.helper

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.fast.voicevpn.R
import com.fast.voicevpn.Settings
import com.fast.voicevpn.activity.CreditsActivity
import com.fast.voicevpn.db.DBManager
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DialoguesHelper {

    // ---------- Queue system ----------
    private val queue: ArrayDeque<DialogRequest> = ArrayDeque()
    /**
     * Holds the types that are queued or on screen. A type leaves this set only in complete or
     * when tryShowNext skips its entry, so at most one request per type exists at a time.
     */
    private val pending: MutableSet<AppDialogType> = mutableSetOf()
    /**
     * True from the moment an entry is handed to showByType until its complete runs. While it is
     * true, tryShowNext returns without taking anything from the queue.
     */
    private var isShowing: Boolean = false
    // The entry on screen while isShowing is true.
    private var showing: DialogRequest? = null
    /**
     * Set by showZeroCredits when that dialog is actually built, not when it is queued. It is
     * cleared on each of the dialog's three exits just before onComplete, so other code can read
     * it to tell whether that dialog is up.
     */
    var isZeroCreditsDialogOn: Boolean = false

    /**
     * Records a request and tries to show it at once. The args map carries callbacks and values
     * under the keys that showByType reads back. There, a missing key or a value of the wrong type
     * falls back to a no-op or a default. The activity is held weakly, so a queued entry does not
     * keep a closed screen in memory.
     */
    private fun enqueue(activity: Activity, type: AppDialogType, args: Map<String, Any?> = emptyMap()) {
        // A dialog goes away with its destroyed activity (rotation, close) without any exit path
        // calling onComplete, so its entry is completed here and the queue moves on.
        showing?.let { if (it.activityRef.get()?.isDestroyed != false) complete(it) }
        // A duplicate request is dropped, not merged. If ZeroCredits is on screen and a second
        // ZeroCredits arrives, that call returns here and its onWatchAd is never used. A MoreAds
        // request arriving at the same moment would still be queued behind the first dialog.
        if (pending.contains(type)) return
        queue.addLast(DialogRequest(type, WeakReference(activity), args))
        pending.add(type)
        tryShowNext()
    }

    /**
     * Dialogs are shown one at a time in FIFO order. Every shown dialog must call its onComplete
     * exactly once on every exit path, or `isShowing` stays true and the rest of the queue never
     * shows. Only the entry of a destroyed activity is completed by `enqueue` instead.
     */
    private fun tryShowNext() {
        // A dialog is already up, so this request waits until complete calls back into this
        // method.
        if (isShowing) return
        val req = if(queue.isNotEmpty()) queue.removeFirst() else return
        val activity = req.activityRef.get()
        // Entries whose activity was collected, is finishing or was destroyed are skipped without
        // showing anything. Their type is freed so it can be requested again.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            pending.remove(req.type)
            // Recursing moves on to the next entry. Each call removes one entry, so the recursion
            // ends when the queue is empty or an entry with a live activity is found.
            tryShowNext()
            return
        }
        // Both fields are set before showByType is called, because some builders call onComplete
        // synchronously (the rate dialog with a blank URL, for example). complete must find
        // showing equal to this request, or it would not release the queue.
        isShowing = true
        showing = req
        showByType(activity, req) { complete(req) }
    }

    /**
     * Releases the queue for one entry and then shows the next. The comparison is by identity, so
     * only the exact entry on screen can release the queue; a call for any other entry returns
     * without effect.
     */
    private fun complete(req: DialogRequest) {
        // A late exit of an entry `enqueue` already completed changes nothing.
        if (showing !== req) return
        showing = null
        // Freeing the type here is what lets the same dialog be requested again later.
        pending.remove(req.type)
        isShowing = false
        tryShowNext()
    }

    /**
     * Picks the builder for the request type and pulls typed values out of args for it. Every
     * branch passes onComplete down, and each builder calls it from its exits.
     */
    private fun showByType(activity: Activity, req: DialogRequest, onComplete: () -> Unit) {
        when (req.type) {
            AppDialogType.NotificationRequired -> {
                // The cast accepts any stored function value. A missing key or a non-function
                // value yields an empty lambda, so the dialog still shows and closes but the
                // caller's action does nothing.
                val onEnableNow = req.args["onEnableNow"] as? (() -> Unit) ?: {}
                val onLater = req.args["onLater"] as? (() -> Unit) ?: {}
                showNotificationRequired(activity, onEnableNow, onLater, onComplete)
            }
            AppDialogType.UpdateRequired -> showUpdateRequired(activity, onComplete)
            AppDialogType.InsufficientCredits -> showInsufficientCredits(activity, onComplete)
            AppDialogType.BackendUnreachable -> showBackendUnreachable(activity, onComplete)
            AppDialogType.ZeroCredits -> {
                val onWatchAd = req.args["onWatchAd"] as? (() -> Unit) ?: {}
                showZeroCredits(activity, onWatchAd, onComplete)
            }
            AppDialogType.MoreAds -> {
                // A missing or non-Int value falls back to 3, the same default as
                // showMoreAdsDialog, so the message then reads "Watch one more ad to earn +3
                // credits?".
                val nextRewardCredits = req.args["nextRewardCredits"] as? Int ?: 3
                val onWatchAd = req.args["onWatchAd"] as? (() -> Unit) ?: {}
                val onDecline = req.args["onDecline"] as? (() -> Unit) ?: {}
                showMoreAds(activity, nextRewardCredits, onWatchAd, onDecline, onComplete)
            }
            AppDialogType.RateOnPlayStore -> {
                // A missing URL becomes an empty string. showRateOnPlayStoreSuggestion treats that
                // as blank and completes without showing anything.
                val playStoreUrl = req.args["playStoreUrl"] as? String ?: ""
                val onNavigate = req.args["onNavigate"] as? (() -> Unit) ?: {}
                showRateOnPlayStoreSuggestion(activity, playStoreUrl, onNavigate, onComplete)
            }
            AppDialogType.FeedbackPrompt -> {
                val onShareFeedback = req.args["onShareFeedback"] as? (() -> Unit) ?: {}
                val onLater = req.args["onLater"] as? (() -> Unit) ?: {}
                showFeedbackPrompt(activity, onShareFeedback, onLater, onComplete)
            }
            AppDialogType.NoAdsSuggestPurchase -> showNoAdsSuggestPurchase(activity, onComplete)
            AppDialogType.NoAdsTokenReward -> showNoAdsTokenReward(activity, onComplete)
            AppDialogType.NoAdsConnectRetry -> showNoAdsConnectRetry(activity, onComplete)
            AppDialogType.DisconnectVpn -> {
                val onDisconnect = req.args["onDisconnect"] as? (() -> Unit) ?: {}
                showDisconnectVpn(activity, onDisconnect, onComplete)
            }
            AppDialogType.NoAdsSuggestGames -> {
                val onPlayGames = req.args["onPlayGames"] as? (() -> Unit) ?: {}
                showNoAdsSuggestGames(activity, onPlayGames, onComplete)
            }
        }
    }

    // ---------- Public API ----------
    fun showNotificationRequiredDialog(activity: Activity, onEnableNow: () -> Unit, onLater: () -> Unit) {
        // Like every public entry point below, this only enqueues. The dialog appears at once only
        // when nothing else is showing.
        enqueue(activity, AppDialogType.NotificationRequired, mapOf("onEnableNow" to onEnableNow, "onLater" to onLater))
    }

    fun showUpdateRequiredDialog(activity: Activity) {
        enqueue(activity, AppDialogType.UpdateRequired)
    }

    fun showInsufficientCreditsDialog(activity: Activity) {
        enqueue(activity, AppDialogType.InsufficientCredits)
    }

    fun showBackendUnreachableDialog(activity: Activity) {
        enqueue(activity, AppDialogType.BackendUnreachable)
    }

    fun showZeroCreditsDialog(activity: Activity, onWatchAd: () -> Unit) {
        enqueue(activity, AppDialogType.ZeroCredits, mapOf("onWatchAd" to onWatchAd))
    }

    /**
     * nextRewardCredits changes only the message text and its range is not checked, so a value of
     * 0 shows as "+0 credits".
     */
    fun showMoreAdsDialog(
        activity: Activity,
        nextRewardCredits: Int = 3,
        onWatchAd: () -> Unit,
        onDecline: () -> Unit = {}
    ) {
        enqueue(
            activity,
            AppDialogType.MoreAds,
            mapOf("nextRewardCredits" to nextRewardCredits, "onWatchAd" to onWatchAd, "onDecline" to onDecline)
        )
    }

    /**
     * The URL is opened with ACTION_VIEW only when the user taps the positive button of that
     * dialog.
     */
    fun showRateOnPlayStoreSuggestionDialog(
        activity: Activity,
        playStoreUrl: String,
        onNavigate: () -> Unit = {}
    ) {
        enqueue(
            activity,
            AppDialogType.RateOnPlayStore,
            mapOf("playStoreUrl" to playStoreUrl, "onNavigate" to onNavigate)
        )
    }

    fun showNoAdsSuggestPurchase(activity: Activity) {
        enqueue(activity, AppDialogType.NoAdsSuggestPurchase)
    }

    fun showNoAdsTokenReward(activity: Activity) {
        enqueue(activity, AppDialogType.NoAdsTokenReward)
    }

    fun showNoAdsConnectRetry(activity: Activity) {
        enqueue(activity, AppDialogType.NoAdsConnectRetry)
    }

    fun showDisconnectVpnDialog(activity : Activity,onDisconnect : () -> Unit) {
        enqueue(activity, AppDialogType.DisconnectVpn, mapOf("onDisconnect" to onDisconnect))
    }

    fun showNoAdsSuggestGames(activity: Activity, onPlayGames: () -> Unit) {
        enqueue(activity, AppDialogType.NoAdsSuggestGames, mapOf("onPlayGames" to onPlayGames))
    }

    fun showFeedbackPromptDialog(activity: Activity, onShareFeedback: () -> Unit, onLater: () -> Unit) {
        enqueue(activity, AppDialogType.FeedbackPrompt, mapOf("onShareFeedback" to onShareFeedback, "onLater" to onLater))
    }

    // ---------- Branding + restrained effects ----------
    private fun applyVpnBranding(dialog: AlertDialog, activity: Activity): AlertDialog {
        // Colors and sizes are read through the activity on every call, so each dialog uses that
        // activity's resources.
        val bgColor = ContextCompat.getColor(activity, R.color.background_darker)
        val strokeColor = ContextCompat.getColor(activity, R.color.light_glowing)
        val textColor = ContextCompat.getColor(activity, R.color.text_color)
        val cornerPx = activity.resources.getDimension(R.dimen.corner_radius)
        val blurPx = activity.resources.getDimensionPixelSize(R.dimen.blur_radius_dialog)

        // Rounded corners + 1px stroke
        dialog.window?.let { window ->
            val bgRect = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = cornerPx
                setColor(bgColor)
                setStroke(1, strokeColor) // 1px hairline
            }
            // Replacing the window background drops the default dialog frame, so this rounded,
            // stroked drawable becomes the only backdrop.
            window.setBackgroundDrawable(bgRect)
        }

        // Solid dim + optional blur (API 31+)
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // 0.7 darkens the content behind the dialog by 70 percent. The FLAG_DIM_BEHIND flag added
        // just above is what makes this amount take effect.
        dialog.window?.setDimAmount(0.7f)
        // Blur behind the dialog is applied only on API 31 and later; older devices get the dim
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            // The attributes object is changed and then assigned back, because changes to window
            // attributes take effect only when they are set on the window.
            dialog.window?.let { it.attributes = it.attributes.apply { blurBehindRadius = blurPx } }
        }

        // Apply text & button colors on show (built-in buttons)
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(textColor)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(textColor)
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(textColor)

            // Message and title text colors
            dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(textColor)
            // The platform title view has no public id constant, so its id is looked up by name at
            // runtime. The ?. call skips coloring if no view is found.
            dialog.findViewById<TextView>(dialog.context.resources.getIdentifier("alertTitle", "id", "android"))?.setTextColor(textColor)
        }
        return dialog
    }

    // ---------- Dialog builders ----------
    private fun showNotificationRequired(
        activity: Activity,
        onEnableNow: () -> Unit,
        onLater: () -> Unit,
        onComplete: () -> Unit
    ) {
        val message = "Android requires VPN apps to show a small, ongoing notification. " +
                "VoiceVPN uses it only to keep your connection alive; no marketing or noisy alerts. " +
                "Enable notifications so the VPN can start and stay connected?"

        // Dismissing through a button does not fire the cancel listener. Each exit therefore calls
        // onComplete once: a button from its own handler, and back or an outside touch through
        // setOnCancelListener.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Enable VPN notifications")
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton("Enable now") { d, _ ->
                d.dismiss()
                // The caller's action runs before onComplete. If that action queues another
                // dialog, the new one is added while this entry still counts as showing, and it
                // waits its turn.
                onEnableNow()
                onComplete()
            }
            .setNegativeButton("Later") { d, _ ->
                d.dismiss()
                onLater()
                onComplete()
            }
            .setOnCancelListener {
                // A cancel only releases the queue; neither onEnableNow nor onLater runs.
                onComplete()
            }
            .create()

        applyVpnBranding(dialog, activity)
        dialog.show()
    }

    private fun showFeedbackPrompt(
        activity: Activity,
        onShareFeedback: () -> Unit,
        onLater: () -> Unit,
        onComplete: () -> Unit
    ) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.feedback_prompt_title))
            .setMessage(activity.getString(R.string.feedback_prompt_message))
            .setCancelable(true)
            .setPositiveButton(activity.getString(R.string.feedback_prompt_yes)) { d, _ ->
                d.dismiss()
                onShareFeedback()
                onComplete()
            }
            .setNegativeButton(activity.getString(R.string.feedback_prompt_later)) { d, _ ->
                d.dismiss()
                onLater()
                onComplete()
            }
            .setOnCancelListener {
                // Cancelling counts as choosing Later here. In the notification dialog, by
                // contrast, cancelling calls neither callback.
                onLater()
                onComplete()
            }
            .create()

        applyVpnBranding(dialog, activity)
        dialog.show()
    }

    /**
     * setCancelable is not called here, so the builder's default applies. A cancel ends through
     * the listener without calling onDisconnect.
     */
    private fun showDisconnectVpn(activity: Activity,onDisconnect: () -> Unit,onComplete: () -> Unit) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.disconnect_vpn_title)
            .setMessage(R.string.disconnect_vpn_message)
            .setPositiveButton(R.string.disconnect) { d, _ ->
                d.dismiss()
                onDisconnect()
                onComplete()
            }
            .setNegativeButton(R.string.cancel) { d, _ ->
                d.dismiss()
                onComplete()
            }
            .setOnCancelListener { onComplete() }
            .create()

        applyVpnBranding(dialog, activity)
        dialog.show()
    }

    /**
     * May be called off the main thread. In that case it re-enters itself on Dispatchers.Main and
     * returns, so the dialog is only ever built on the main thread.
     */
    private fun showUpdateRequired(activity: Activity, onComplete: () -> Unit) {
        // Ensure we are on the UI thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            CoroutineScope(Dispatchers.Main).launch {
                // The activity may be gone by the time the main-thread coroutine runs. Completing
                // instead of showing keeps the queue moving.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    showUpdateRequired(activity, onComplete)
                } else {
                    onComplete()
                }
            }
            return
        }

        // Not cancelable, so the user leaves it with Later or Update. The cancel listener is kept
        // as one more exit that also completes.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Update required")
            .setMessage("A new version of Voice VPN is available. Please update to continue.")
            .setCancelable(false)
            .setNegativeButton("Later") { d, _ ->
                d.dismiss()
                onComplete()
            }
            .setPositiveButton("Update") { d, _ ->
                d.dismiss()

                // The link comes from the url_official_website string resource and is opened with
                // ACTION_VIEW.
                val uri = activity.getString(R.string.url_official_website).toUri()

                val intent = Intent(Intent.ACTION_VIEW, uri)
                // resolveActivity checks that some app can handle the link before it is started. A
                // device without one shows a toast instead of throwing.
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(intent)
                } else {
                    Toast.makeText(activity, "Unable to open store", Toast.LENGTH_SHORT).show()
                }

                // onComplete runs whether or not the link opened.
                onComplete()
            }
            .setOnCancelListener { onComplete() }
            .create()

        applyVpnBranding(dialog, activity)
        dialog.show()
    }

    /**
     * Reads the latest credit event off the main thread to show the balance. It then builds a
     * custom view with Games and Quizzes buttons above the standard Close and More buttons. The
     * dialog appears only after the database read, and the queue stays held while the read runs.
     */
    private fun showInsufficientCredits(activity: Activity, onComplete: () -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            // Fetch balance only for message context
            val lastEvent = withContext(Dispatchers.IO) {
                DBManager.creditEventDao.getLastEvent()
            }
            // With no event stored yet, the balance shows as 0; on a fresh install the message
            // reads "You currently have 0 credits".
            val currentBalance = lastEvent?.balanceAfter ?: 0

            // Checked after the read, because the activity can close while the query runs.
            // Completing here stops the queue from stalling.
            if (activity.isFinishing || activity.isDestroyed) {
                onComplete()
                return@launch
            }

            // padding surrounds the container and sits above the button row; paddingSmall is the
            // gap between the two buttons.
            val paddingSmall = activity.resources.getDimensionPixelSize(R.dimen.padding_small)
            val padding = activity.resources.getDimensionPixelSize(R.dimen.padding)

            val message = "You currently have $currentBalance credits. Each connection uses 2 credits.\n\n" +
                    "Ads are not available right now. You can still earn +1 credit once per day by opening Games or Quizzes below, or head to Credits for more options."

            val messageView = TextView(activity).apply {
                text = message
                setTextColor(ContextCompat.getColor(activity, R.color.text_color))
                textSize = 16f
            }

            val buttonsRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(0, padding, 0, 0)
            }

            // Responsive, clean layout with equal-width buttons
            lateinit var dialog: AlertDialog
            // The click lambdas read dialog, which builder.create() assigns further down. A click
            // can only happen after show, so dialog is assigned by then.
            val btnGames = createDialogActionButton(activity, "Games (+1)") {
                dialog.dismiss()
                // dismiss skips the cancel listener, and onComplete is passed on to
                // openGameQuizEntry. The queue therefore stays held until the link launch and the
                // credit event write finish.
                openGameQuizEntry(activity, activity.getString(R.string.url_games), "games_dialog", onComplete)
            }
            val btnQuizzes = createDialogActionButton(activity, "Quizzes (+1)") {
                dialog.dismiss()
                openGameQuizEntry(activity, activity.getString(R.string.url_quizzes), "quizzes_dialog", onComplete)
            }

            // Add buttons to the row
            val gamesParams = btnGames.layoutParams as LinearLayout.LayoutParams
            // The cast holds because createDialogActionButton sets LinearLayout.LayoutParams, and
            // the margin is set on that same object before addView. With equal weights the two
            // buttons share the space left after the margin: in a 600 px row with a 16 px gap,
            // each button gets 292 px.
            gamesParams.marginEnd = paddingSmall
            buttonsRow.addView(btnGames)
            buttonsRow.addView(btnQuizzes)

            val container = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding, padding, 0)
            }

            container.addView(messageView)
            container.addView(buttonsRow)

            // The custom view sits between the title and the standard buttons. Close and More both
            // end the entry; More also opens the credits screen.
            val builder = AlertDialog.Builder(activity)
                .setTitle("Insufficient credits")
                .setView(container)
                .setCancelable(false)
                .setNegativeButton("Close") { d, _ ->
                    d.dismiss()
                    onComplete()
                }
                .setPositiveButton("More") { d, _ ->
                    d.dismiss()
                    openCreditsScreen(activity)
                    onComplete()
                }
                .setOnCancelListener { onComplete() }

            dialog = builder.create()
            applyVpnBranding(dialog, activity)
            dialog.show()
        }
    }

    /**
     * Opens a game or quiz link. Only if the launch does not throw, it records an opened event
     * tagged with origin on the IO dispatcher and then completes. If the launch fails, it shows a
     * toast and completes without recording anything.
     */
    private fun openGameQuizEntry(activity: Activity, url: String, origin: String, onComplete: () -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Any Throwable from startActivity is caught, including the case where no app can
                // handle the link.
                activity.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
            } catch (_: Throwable) {
                Toast.makeText(activity, activity.getString(R.string.toast_no_browser_found), Toast.LENGTH_SHORT).show()
                onComplete()
                return@launch
            }

            withContext(Dispatchers.IO) {
                DBManager.creditEventDao.onGameQuizOpened(origin)
            }
            // Completion waits for the write, so the next queued dialog appears only after the
            // event is stored.
            onComplete()
        }
    }

    /**
     * Builds a button for a horizontal LinearLayout. A width of 0 with weight 1 makes sibling
     * buttons split the row evenly instead of sizing to their text.
     */
    private fun createDialogActionButton(activity: Activity, text: String, onClick: () -> Unit): AppCompatButton {
        val explicitWidth = 0
        val fillWeight = 1f
        val pad = activity.resources.getDimensionPixelSize(R.dimen.padding_small)
        val color = ContextCompat.getColor(activity, R.color.background_darker)

        val layoutParams = LinearLayout.LayoutParams(
            explicitWidth,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            fillWeight
        )

        return AppCompatButton(activity).apply {
            this.text = text
            this.layoutParams = layoutParams
            isAllCaps = false
            setPadding(0, pad, 0, pad)
            // The text uses the dark dialog background color over a tint in the primary color.
            setTextColor(color)
            backgroundTintList = ContextCompat.getColorStateList(activity, R.color.primary)
            setOnClickListener { onClick() }
        }
    }

    /**
     * Not cancelable, so OK and Report are the only ways out; Report drafts a support email.
     */
    private fun showBackendUnreachable(activity: Activity, onComplete: () -> Unit) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Connection error")
            .setMessage("Voice VPN backend is not reachable. Please check your internet connection or try again later.")
            .setCancelable(false)
            .setNegativeButton("OK") { d, _ ->
                d.dismiss()
                onComplete()
            }
            .setPositiveButton("Report") { d, _ ->
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

                // Subject and body are encoded with Uri.encode so that spaces, line breaks and any
                // ampersand survive inside the mailto query and do not split its parameters.
                val subject = Uri.encode("Voice VPN Backend Connection Issue")

                // trimIndent strips the common leading whitespace, so each body line starts at
                // column zero. The case ID is the installID from Settings.
                val rawBody = """
                    Fatal error - Voice VPN backend was not reachable.

                    Time: $timestamp
                    Case ID: ${Settings(activity).installID}
                    """.trimIndent()

                val body = Uri.encode(rawBody)

                val mailto = "mailto:${activity.getString(R.string.email_support)}?subject=$subject&body=$body".toUri()

                // ACTION_SENDTO with a mailto URI is matched by email apps. resolveActivity guards
                // against the case where none is installed.
                val intent = Intent(Intent.ACTION_SENDTO, mailto)
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(intent)
                } else {
                    Toast.makeText(activity, "Unable to open email client", Toast.LENGTH_SHORT).show()
                }
                // This button dismisses after starting the intent rather than before; either order
                // ends the entry once.
                d.dismiss()
                onComplete()
            }
            .setOnCancelListener { onComplete() }
            .create()

        applyVpnBranding(dialog, activity)
        dialog.show()
    }

    /**
     * The flag is cleared before onComplete on each exit, so a dialog that shows next already sees
     * it as false.
     */
    private fun showZeroCredits(activity: Activity, onWatchAd: () -> Unit, onComplete: () -> Unit) {
        isZeroCreditsDialogOn = true
        val message = "You have no credits left.\n\nYou can watch an ad to earn credits or open the credit system for more options."
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Insufficient credits")
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton("Watch ad") { d, _ ->
                d.dismiss()
                onWatchAd()
                isZeroCreditsDialogOn = false
                onComplete()
            }
            .setPositiveButton("Credit system") { d, _ ->
                d.dismiss()
                openCreditsScreen(activity)
                isZeroCreditsDialogOn = false
                onComplete()
            }
            .setOnCancelListener {
                isZeroCreditsDialogOn = false
                onComplete()
            }
            .create()

        applyVpnBranding(dialog, activity)
        dialog.show()
    }

    /**
     * Cancelling counts as declining, so every path that does not watch the ad calls onDecline.
     */
    private fun showMoreAds(activity: Activity, nextRewardCredits: Int, onWatchAd: () -> Unit, onDecline: () -> Unit, onComplete: () -> Unit) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Earn more credits")
            .setMessage("Watch one more ad to earn +$nextRewardCredits credits?")
            .setCancelable(false)
            .setNegativeButton("No thanks") { d, _ ->
                d.dismiss()
                onDecline()
                onComplete()
            }
            .setPositiveButton("Watch Ad") { d, _ ->
                d.dismiss()
                onWatchAd()
                onComplete()
            }
            .setOnCancelListener {
                onDecline()
                onComplete()
            }
            .create()

        applyVpnBranding(dialog, activity)
        dialog.show()
    }

    /**
     * The builder's default cancelable setting applies here, and a cancel just completes.
     */
    private fun showNoAdsSuggestPurchase(activity: Activity, onComplete: () -> Unit) {
        val message = "Currently, no ads are available to earn free credits.\n\n" +
                "You can continue using the VPN by purchasing credits or subscribing to a Monthly or Annual plan."
        val dialog = AlertDialog.Builder(activity)
            .setTitle("No ads available")
            .setMessage(message)
            .setNegativeButton("Cancel") { d, _ -> d.dismiss(); onComplete() }
            .setPositiveButton("View options") { d, _ ->
                d.dismiss()
                // Failures to open the credits screen are handled inside openCreditsScreen, so
                // onComplete always follows.
                openCreditsScreen(activity)
                onComplete()
            }
            .setOnCancelListener { onComplete() }
            .create()

        applyVpnBranding(dialog, activity)
        dialog.show()
    }

    private fun showRateOnPlayStoreSuggestion(activity: Activity, playStoreUrl: String, onNavigate: () -> Unit, onComplete: () -> Unit) {
        // Returns before building when the activity is closing or the URL is blank, as when
        // showByType found no playStoreUrl. This synchronous completion works because tryShowNext
        // set showing beforehand.
        if (activity.isFinishing || activity.isDestroyed || playStoreUrl.isBlank()) {
            onComplete()
            return
        }

        val message = "Thanks for the 5-star rating! Want to open Google Play to leave a review?"
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Enjoying Voice VPN?")
            .setMessage(message)
            .setNegativeButton("Not now") { d, _ ->
                d.dismiss()
                onComplete()
            }
            .setPositiveButton("Open Play") { d, _ ->
                d.dismiss()
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, playStoreUrl.toUri()))
                } catch (_: Throwable) {
                    Toast.makeText(activity, "Unable to open store", Toast.LENGTH_SHORT).show()
                }
                // onNavigate runs even when opening the store failed and a toast was shown
                // instead.
                onNavigate()
                onComplete()
            }
            .setOnCancelListener { onComplete() }
            .create()

        applyVpnBranding(dialog, activity)
        dialog.show()
    }

    /**
     * Shows a notice with only an OK button. This method itself changes no balance.
     */
    private fun showNoAdsTokenReward(activity: Activity, onComplete: () -> Unit) {
        val message = "Unfortunately, there are no ads available at the moment.\n\n" +
                "As a token of appreciation for your support, a minimal reward has been added to your balance."
        val dialog = AlertDialog.Builder(activity)
            .setTitle("No ads available")
            .setMessage(message)
            .setPositiveButton("OK") { d, _ -> d.dismiss(); onComplete() }
            .setOnCancelListener { onComplete() }
            .create()

        applyVpnBranding(dialog, activity)
        dialog.show()
    }

    /**
     * Same shape as the token reward notice: one OK button, and a cancel also completes.
     */
    private fun showNoAdsConnectRetry(activity: Activity, onComplete: () -> Unit) {
        val message = "Unfortunately, there are no ads available.\n\n" +
                "Please, let's connect the VPN and try again in a moment."
        val dialog = AlertDialog.Builder(activity)
            .setTitle("No ads available")
            .setMessage(message)
            .setPositiveButton("OK") { d, _ -> d.dismiss(); onComplete() }
            .setOnCancelListener { onComplete() }
            .create()

        applyVpnBranding(dialog, activity)
        dialog.show()
    }

    /**
     * The caller's onPlayGames decides what Play & Earn opens; this dialog only passes on the
     * choice.
     */
    private fun showNoAdsSuggestGames(activity: Activity, onPlayGames: () -> Unit, onComplete: () -> Unit) {
        val message = "We couldn't load any ads right now.\n\n" +
                "But you can still earn credits by playing games or taking quizzes!"

        val dialog = AlertDialog.Builder(activity)
            .setTitle("No ads available")
            .setMessage(message)
            .setNegativeButton("Cancel") { d, _ -> d.dismiss(); onComplete() }
            .setPositiveButton("Play & Earn") { d, _ ->
                d.dismiss()
                onPlayGames()
                onComplete()
            }
            .setOnCancelListener { onComplete() }
            .create()

        applyVpnBranding(dialog, activity)
        dialog.show()
    }

    /**
     * Any failure to start the credits screen becomes a toast, so callers can call onComplete
     * right after without a try block.
     */
    private fun openCreditsScreen(activity: Activity) {
        try {
            activity.startActivity(Intent(activity, CreditsActivity::class.java))
        } catch (_: Throwable) {
            Toast.makeText(activity, "Unable to open credits", Toast.LENGTH_SHORT).show()
        }
    }
}
