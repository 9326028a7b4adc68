/*
 * Coordinates one primary and one custom ad manager behind a process-wide singleton. initialize
 * initializes and preloads both managers and registers a network callback that repeats idle
 * preloads whenever a network appears. showAds opens an ads session: it stops a running tunnel,
 * tries ad types in a fixed fallback chain, and credits each shown ad in the database on the IO
 * dispatcher. After a rewarded ad not shown for connecting, a dialog may offer another ad through
 * showNextInSession. endAdsSession closes the session and restarts the tunnel for free if it was
 * stopped for ads, while three StateFlows mirror ad readiness after each preload or show.
 */
package com.fast.voicevpn.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.fast.voicevpn.R
import com.fast.voicevpn.achievement.AchievementTracker
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.Action
import com.fast.voicevpn.helper.DialoguesHelper
import com.fast.voicevpn.service.TProxyService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AdsProvider private constructor() {

    /**
     * Re-entrancy guard for one show sequence. It is set when a sequence starts and cleared in
     * handleAdSuccess, when every attempt fails, or by setTestManagers; while it is true, showAds
     * and showNextInSession at once report false.
     */
    private var adDisplayInProgress = false

    // --- Sequence tracking ---
    // Number of ads shown in the current ads session.
    var adsSessionSequenceIndex = 0
        /**
         * Reset to 0 by showAds, endAdsSession and setTestManagers, and advanced only in
         * handleAdSuccess, whose pre-increment value picks the credit level and the offer shown in
         * the dialog.
         */
        private set

    // --- VPN disconnect state ---
    private var wasVpnDisconnectedForAds = false

    companion object {
        private const val TAG = "AdsProvider"
        /**
         * Delay in milliseconds, posted on the main looper, between TProxyService.stop and the
         * first show attempt in showAds.
         */
        private const val VPN_STOP_SETTLE_MS = 800L

        /**
         * The constructor is private, so every caller shares this one instance and its session
         * flags.
         */
        val instance: AdsProvider by lazy { AdsProvider() }
        /**
         * The property getter for instance would also be named getInstance on the JVM, so this
         * function gets another JVM name to avoid the clash.
         */
        @JvmName("obtainInstance") fun getInstance(): AdsProvider = instance
    }

    // App-scoped context for preloading / showing ads.
    private lateinit var appContext: Context

    /**
     * Null until initialize runs; registerNetworkCallback returns early without it.
     */
    private var connectivityManager: ConnectivityManager? = null
    /**
     * A non-null value marks a registered callback: registerNetworkCallback refuses to register
     * twice, and dispose clears it.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Vars so setTestManagers can swap them; getOrdered builds a new list on each call, so a swap
     * applies at once.
     */
    private var _primary: IAdManager = CasManager.instance
    private var _custom: IAdManager = CustomAdsManager.instance

    private fun getOrdered(): List<IAdManager> {
        // Order matters: primary first, secondary second.
        return listOf(_primary, _custom)
    }

    // --- Status Flags ---
    private val _isInterstitialReady = MutableStateFlow(false)
    val isInterstitialReady: StateFlow<Boolean> = _isInterstitialReady.asStateFlow()

    private val _isRewardedReady = MutableStateFlow(false)
    val isRewardedReady: StateFlow<Boolean> = _isRewardedReady.asStateFlow()

    private val _isAdsReady = MutableStateFlow(false)
    val isAdsReady: StateFlow<Boolean> = _isAdsReady.asStateFlow()
    /**
     * The property getter is already isAdsReady on the JVM, so this function is renamed for Java
     * callers.
     */
    @JvmName("isAdsReadyFlow") fun isAdsReady(): StateFlow<Boolean> = isAdsReady

    /**
     * Must run before any path that reads appContext. Calling it again initializes and preloads
     * the managers again, but registers no second network callback.
     */
    fun initialize(context: Context) {
        val app = context.applicationContext
        appContext = app

        connectivityManager = app.getSystemService(ConnectivityManager::class.java)
        getOrdered().forEach { it.initialize(appContext) }

        // onlyIfIdle leaves a manager alone when it is already ready or still loading.
        preloadAll(appContext, onlyIfIdle = true)
        registerNetworkCallback()
    }

    /**
     * Preloads ads for every provider, then refreshes the ready flags.
     */
    fun preloadAll(context: Context, onlyIfIdle: Boolean = false) {
        getOrdered().forEach { provider ->
            if (onlyIfIdle) {
                // Skip providers that are already loaded or in-flight.
                val alreadyReady = provider.isReady()
                val alreadyInFlight = provider.isLoading()
                // return@forEach skips only this provider and moves on to the next one.
                if (alreadyReady || alreadyInFlight) return@forEach
            }
            provider.preload(context)
        }
        // Flags are read from the managers as they report at this moment.
        updateAdStatus()
    }

    fun updateAdStatus() {
        // Example: the primary has only a rewarded interstitial loaded and the custom manager is
        // not ready; then Ints is false and Rew and Ready are true.
        val hasInterstitial = getOrdered().any { it.isReady() && it.isInterstitialReady() }
        val hasRewarded = getOrdered().any { it.isReady() && it.isRewardedReady() }
        // Rewarded interstitials are checked on the primary only, the same as in attemptShow.
        val hasRewardedInterstitial = _primary.isReady() && _primary.supportsRewardedInterstitial && _primary.isRewardedInterstitialReady()

        _isInterstitialReady.value = hasInterstitial
        _isRewardedReady.value = hasRewarded || hasRewardedInterstitial
        // Any ready custom manager counts, even without a ready interstitial, because the Custom
        // branch of attemptShow checks only isReady.
        _isAdsReady.value = hasInterstitial || hasRewarded || hasRewardedInterstitial || _custom.isReady()

        Log.d(TAG, "Status Updated: Ready=${_isAdsReady.value}, Ints=${_isInterstitialReady.value}, Rew=${_isRewardedReady.value}")
    }

    /**
     * Entry point for showing ads.
     * @param isForConnection true when the ad is shown as part of connecting.
     */
    fun showAds(activity: Activity, isForConnection: Boolean = false, onAdFinished: (Boolean) -> Unit = {}) {
        // A call during an active sequence leaves the session state untouched.
        if (adDisplayInProgress) {
            onAdFinished(false)
            return
        }
        adDisplayInProgress = true
        // Each new session starts at index 0, so its first ad is credited as the first one.
        adsSessionSequenceIndex = 0
        wasVpnDisconnectedForAds = false

        // Each ad type is tried only after the previous one reported false, in the order rewarded
        // interstitial, rewarded, interstitial, custom. The first success goes to handleAdSuccess.
        // If all four fail, the guard is cleared, the session ends and the no-ads dialog is
        // posted.
        fun doShowFirstAd() {
            attemptShow(activity, AdType.RewardedInterstitial) { shown ->
                if (shown) { handleAdSuccess(activity, AdType.RewardedInterstitial, isForConnection, onAdFinished); return@attemptShow }
                attemptShow(activity, AdType.Rewarded) { shownRew ->
                    if (shownRew) { handleAdSuccess(activity, AdType.Rewarded, isForConnection, onAdFinished); return@attemptShow }
                    attemptShow(activity, AdType.Interstitial) { shownInt ->
                        if (shownInt) { handleAdSuccess(activity, AdType.Interstitial, isForConnection, onAdFinished); return@attemptShow }
                        attemptShow(activity, AdType.Custom) { shownCustom ->
                            if (shownCustom) { handleAdSuccess(activity, AdType.Custom, isForConnection, onAdFinished); return@attemptShow }
                            adDisplayInProgress = false
                            // The session ends before the fallback dialog, so a stopped tunnel
                            // restarts even when no ad was shown.
                            endAdsSession(activity)
                            handleNoAdsFallback(activity)
                            onAdFinished(false)
                        }
                    }
                }
            }
        }

        // A running tunnel is stopped and flagged so endAdsSession can restart it. Otherwise the
        // first attempt runs at once on the caller's thread.
        if (TProxyService.isRunning()) {
            wasVpnDisconnectedForAds = true
            TProxyService.stop(activity)
            Handler(Looper.getMainLooper()).postDelayed({ doShowFirstAd() }, VPN_STOP_SETTLE_MS)
        } else {
            doShowFirstAd()
        }
    }

    /**
     * Shows a follow-up ad in the same session.
     */
    internal fun showNextInSession(activity: Activity, onAdFinished: (Boolean) -> Unit) {
        // The index and the tunnel flag are kept, so this ad counts as a later one in the same
        // session. Only the primary's rewarded types are tried, with no interstitial or custom
        // fallback.
        if (adDisplayInProgress) {
            onAdFinished(false); return
        }
        adDisplayInProgress = true

        val rewardedInterstitialReady = _primary.isReady() && _primary.supportsRewardedInterstitial && _primary.isRewardedInterstitialReady()
        val rewardedReady = _primary.isReady() && _primary.isRewardedReady()

        if (rewardedInterstitialReady) {
            attemptShow(activity, AdType.RewardedInterstitial) { shown ->
                if (shown) handleAdSuccess(activity, AdType.RewardedInterstitial, isForConnection = false, onAdFinished)
                else { adDisplayInProgress = false; endAdsSession(activity); onAdFinished(false) }
            }
        } else if (rewardedReady) {
            attemptShow(activity, AdType.Rewarded) { shown ->
                if (shown) handleAdSuccess(activity, AdType.Rewarded, isForConnection = false, onAdFinished)
                else { adDisplayInProgress = false; endAdsSession(activity); onAdFinished(false) }
            }
        } else {
            // Nothing is ready, so the session closes and a stopped tunnel is restarted.
            adDisplayInProgress = false
            endAdsSession(activity)
            onAdFinished(false)
        }
    }

    private fun handleAdSuccess(activity: Activity, type: AdType, isForConnection: Boolean, onAdFinished: (Boolean) -> Unit) {
        // The guard is released before the IO work. This lets showNextInSession start while the
        // credit write is still pending, so the index is read and advanced here on the main thread.
        adDisplayInProgress = false
        val sessionIndex = adsSessionSequenceIndex++
        Log.d(TAG, "$type shown (sessionIndex=$sessionIndex)")
        // A fresh scope is made on each call, so this work is not bound to the activity's
        // lifecycle; the captured activity is still used for achievements and the dialog.
        CoroutineScope(Dispatchers.IO).launch {
            val dao = DBManager.creditEventDao
            // With no earlier event the balance counts as 0, so the session's first ad gets level
            // 2.
            val lastBalance = dao.getLastEvent()?.balanceAfter ?: 0

            // Reward level:
            //   First ad in session + balance>0 → 1
            //   First ad in session + balance<=0 → 2
            //   Second ad in session → 2
            //   Third+ ad in session → 3
            val creditLevel = when {
                sessionIndex == 0 && lastBalance > 0 -> 1
                // A negative balance also falls here; for example, index 0 with balance -3 gives
                // level 2, and index 2 or higher gives level 3.
                sessionIndex == 0 && lastBalance <= 0 -> 2
                sessionIndex == 1 -> 2
                else -> 3
            }

            // The level was chosen from the index before the increment, and seq logs that same
            // value. Example: first ad with balance 5 gives level 1 and seq 0, and the index
            // becomes 1. The dialog below then offers 3 credits. The second ad gives level 2,
            // leaves the index at 2, and the dialog offers 4.
            val event = dao.onAdWatched(creditLevel, type.name)
            // event.first is the stored event that carries balanceAfter, and event.second is the
            // credits added; both feed the log, the action JSON and the achievement counters.
            Log.d(TAG, "Ad reward: level=$creditLevel +${event.second} credits. Balance: ${event.first.balanceAfter}")
            // The JSON is built from a string template; type.name is an enum constant name, and
            // the other fields are numbers or booleans.
            DBManager.actionDao.insert(
                Action(0L, System.currentTimeMillis(), "ad_watched",
                    """{"type":"${type.name}","level":$creditLevel,"credits":${event.second},"seq":${sessionIndex},"isForConnection":${isForConnection}}""")
            )
            AchievementTracker.recordCounter(activity.applicationContext, "rewarded_ads_watched", 1)
            AchievementTracker.recordCounter(activity.applicationContext, "credits_earned_free", event.second)

            // Callers learn of success only after the credit and action rows are written, and
            // before the follow-up decision.
            launch(Dispatchers.Main) { onAdFinished(true) }

            // Offer a next ad in the session only for rewarded ads that were not shown for a connection.
            val canOffer = !isForConnection &&
                    (type == AdType.RewardedInterstitial || type == AdType.Rewarded)
            // Readiness is checked again after the database work, so it reflects the managers as
            // they stand at that point.
            val hasMore = (_primary.isReady() && _primary.supportsRewardedInterstitial && _primary.isRewardedInterstitialReady()) ||
                    (_primary.isReady() && _primary.isRewardedReady())

            // Connection ads, interstitial or custom ads, or a primary with nothing loaded all end
            // the session on the main thread.
            if (!canOffer || !hasMore) {
                // No more ads — end session immediately
                launch(Dispatchers.Main) { endAdsSession(activity) }
                return@launch
            }

            // Credits offered for the next ad: 3 after the first ad of the session, 4 afterwards.
            val creditsToShow = if (sessionIndex == 0) 3 else 4

            // Accepting calls showNextInSession with a no-op callback, and if that ad fails it
            // ends the session itself; declining ends it here.
            launch(Dispatchers.Main) {
                DialoguesHelper.showMoreAdsDialog(
                    activity,
                    creditsToShow,
                    { showNextInSession(activity) {} },
                    { endAdsSession(activity) }
                )
            }
        }
    }

    /**
     * Ends an ads session and restores VPN if it was disconnected for ads.
     */
    internal fun endAdsSession(activity: Activity) {
        // The flag is cleared before restarting, so a second call does not start the tunnel twice;
        // freeNextVpnStart is set before start so that start is free.
        if (wasVpnDisconnectedForAds) {
            wasVpnDisconnectedForAds = false
            Log.d(TAG, "Restoring VPN after ads session (free reconnect)")
            TProxyService.freeNextVpnStart = true
            TProxyService.start(activity, false)
        }
        adsSessionSequenceIndex = 0
    }

    /**
     * Reports false at once when no manager qualifies. Otherwise the result comes from the
     * manager's show callback, after the manager that showed is asked to preload and the flags are
     * refreshed.
     */
    private fun attemptShow(activity: Activity, type: AdType, onResult: (Boolean) -> Unit) {
        when (type) {
            AdType.RewardedInterstitial -> {
                if (_primary.isReady() && _primary.supportsRewardedInterstitial && _primary.isRewardedInterstitialReady()) {
                    _primary.showRewardedInterstitial(activity) { shown -> 
                        _primary.preload(activity)
                        updateAdStatus()
                        onResult(shown) 
                    }
                } else onResult(false)
            }
            AdType.Rewarded -> {
                // firstOrNull over getOrdered prefers the primary when both managers are ready.
                getOrdered().firstOrNull { it.isReady() && it.isRewardedReady() }?.let { p ->
                    p.showRewarded(activity) { shown ->
                        p.preload(activity)
                        updateAdStatus()
                        onResult(shown)
                    }
                } ?: onResult(false)
            }
            AdType.Interstitial -> {
                getOrdered().firstOrNull { it.isReady() && it.isInterstitialReady() }?.let { p ->
                    p.showInterstitial(activity) { shown ->
                        p.preload(activity)
                        updateAdStatus()
                        onResult(shown)
                    }
                } ?: onResult(false)
            }
            AdType.Custom -> {
                // preloadAll runs without onlyIfIdle and only after a shown ad, so every provider
                // is asked to preload again and updateAdStatus runs inside it.
                if (_custom.isReady()) _custom.showInterstitial(activity) { shown ->
                    if (shown) preloadAll(activity)
                    onResult(shown)
                } else onResult(false)
            }
        }
    }

    private fun handleNoAdsFallback(activity: Activity) {
        Log.d(TAG, "No ads available fallback")
        // Posted to the main looper, so the dialog and toasts run on the UI thread whatever thread
        // delivered the last failed result.
        Handler(Looper.getMainLooper()).post {
            DialoguesHelper.showNoAdsSuggestGames(activity) { 
                val gameUrl = activity.getString(R.string.url_games)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(gameUrl))
                // A null result means no installed app handles the games URL, so the user gets a
                // toast instead.
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(intent)
                    // Award credits for opening games
                    CoroutineScope(Dispatchers.IO).launch {
                        val granted = DBManager.creditEventDao.onGameQuizOpened("no_ads_fallback")
                        launch(Dispatchers.Main) {
                            // Zero granted credits leads to the already-rewarded toast and records
                            // no counters.
                            if (granted.second > 0) {
                                AchievementTracker.recordCounter(activity.applicationContext, "games_played", 1)
                                AchievementTracker.recordCounter(activity.applicationContext, "credits_earned_free", granted.second)
                                android.widget.Toast.makeText(activity, activity.getString(R.string.toast_game_quiz_rewarded), android.widget.Toast.LENGTH_SHORT).show()
                            } else {
                                android.widget.Toast.makeText(activity, activity.getString(R.string.toast_game_quiz_already_rewarded), android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                } else android.widget.Toast.makeText(activity, activity.getString(R.string.toast_no_browser_found), android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns the banner of the first ready manager that builds a non-null one, or null.
     */
    fun getBanner(context: Context): View? = getOrdered().firstNotNullOfOrNull { if (it.isReady()) it.buildBanner(context) else null }

    fun dispose() {
        networkCallback?.let { 
            // Errors from unregistering are ignored, so the callback is still cleared and the
            // managers are still disposed.
            runCatching { 
                connectivityManager?.unregisterNetworkCallback(
                    it
                ) 
            } 
        }
        networkCallback = null
        getOrdered().forEach { it.dispose() }
    }

    /**
     * Resets the session state and recomputes the flags from the new managers, but does not
     * initialize or preload them.
     */
    fun setTestManagers(primary: IAdManager, custom: IAdManager) {
        _primary = primary
        _custom = custom
        adDisplayInProgress = false
        adsSessionSequenceIndex = 0
        wasVpnDisconnectedForAds = false
        updateAdStatus()
    }

    private fun registerNetworkCallback() {
        if (networkCallback != null) {
            return
        }

        val cm = connectivityManager ?: return
        // A request with the builder's default capabilities.
        val request = NetworkRequest.Builder().build()

        val callback = object : ConnectivityManager.NetworkCallback() {
            // The posted task moves preloading onto the main thread from the callback thread.
            override fun onAvailable(network: Network) {
                // Preload on the main thread once a network becomes available.
                Handler(Looper.getMainLooper()).post {
                    // Guards the lateinit appContext before preloadAll reads it.
                    if (this@AdsProvider::appContext.isInitialized) {
                        preloadAll(appContext, onlyIfIdle = true)
                    }
                }
            }
        }

        cm.registerNetworkCallback(request, callback)
        // Stored only after a successful registration, so dispose can unregister it.
        networkCallback = callback
    }
}
