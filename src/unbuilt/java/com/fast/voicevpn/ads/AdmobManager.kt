/*
 * Wraps the Google Mobile Ads SDK as a lazily created singleton behind IAdManager, serving
 * interstitial, rewarded and rewarded-interstitial ads plus a medium-rectangle banner. initialize
 * starts the SDK and, once any adapter reports READY, preloads all three full-screen formats on
 * the main thread. Each format keeps its own cached ad, AdState, attempt counter and pending retry
 * Runnable, and none of these are shared between formats. Failed loads retry on the main-thread
 * handler with linear backoff up to three times, while a no-fill waits five minutes instead. The
 * show methods take the cached ad, cancel any pending retry, and start the next load once the ad
 * is dismissed or fails to show.
 */
package com.fast.voicevpn.ads

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.fast.voicevpn.helper.NetworkAvailabilityHelper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * The private constructor means every caller goes through instance, so all screens share the same
 * cached ads, states and retry timers.
 */
class AdmobManager private constructor() : IAdManager {
    /**
     * Set to true inside the initialization callback as soon as any adapter reports READY; nothing
     * shown here sets it back to false, not even dispose.
     */
    private var _isReady: Boolean = false
    override fun isReady(): Boolean = _isReady
    override fun isInterstitialReady(): Boolean = interstitialReady
    override fun isRewardedReady(): Boolean = rewardedReady
    override fun isRewardedInterstitialReady(): Boolean = riReady
    override val supportsRewardedInterstitial: Boolean get() = true
    /**
     * NO_FILL is not counted as loading even though a five-minute retry may be pending, so this
     * can return false while a reload is still scheduled.
     */
    override fun isLoading(): Boolean =
        interstitialState == AdState.LOADING ||
                rewardedState == AdState.LOADING ||
                riState == AdState.LOADING

    /**
     * Non-null only after onAdLoaded; cleared on load failure, after its own show ends, or by
     * dispose.
     */
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    private var rewardedInterstitialAd: RewardedInterstitialAd? = null
    /**
     * Reset to 0 on a successful load or a no-fill, and incremented on every other load failure,
     * which drives both the backoff delay and the give-up check.
     */
    private var interstitialAttempts = 0
    private var rewardedAttempts = 0
    private var riAttempts = 0
    /**
     * Remembers the most recently scheduled retry so that a show call or dispose can remove it
     * from mainHandler before it fires.
     */
    private var interstitialRetryRunnable: Runnable? = null
    private var rewardedRetryRunnable: Runnable? = null
    private var riRetryRunnable: Runnable? = null
    private var interstitialState = AdState.IDLE
    private var rewardedState = AdState.IDLE
    private var riState = AdState.IDLE
    /**
     * All retries are posted here, so every delayed load runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val interstitialReady: Boolean
        get() = interstitialState == AdState.READY

    private val rewardedReady: Boolean
        get() = rewardedState == AdState.READY

    private val riReady: Boolean
        get() = riState == AdState.READY

    /**
     * A getter, so every access builds a fresh AdRequest rather than reusing one instance.
     */
    private val adRequest: AdRequest get() = AdRequest.Builder().build()

    /**
     * NO_FILL is kept apart from IDLE for logging; both let a new load start, because the load
     * guards only reject READY and LOADING.
     */
    enum class AdState {
        IDLE,
        LOADING,
        READY,
        NO_FILL
    }

    companion object {
        private const val TAG = "AdmobManager"
        /**
         * With calculateBackoff the three retries wait 2000, 4000 and 6000 ms, so the 15000 ms cap
         * is never reached while MAX_ATTEMPTS is 3.
         */
        private const val MAX_ATTEMPTS = 3
        private const val INITIAL_BACKOFF_MS = 2000L
        private const val MAX_BACKOFF_MS = 15000L
        private const val NO_FILL_BACKOFF_MS = 300_000L

        /**
         * Compared against LoadAdError.code to split a no-fill, which gets the long wait, from all
         * other failures, which use the short backoff.
         */
        private const val ERROR_CODE_NO_FILL = 3

        /**
         * Kotlin's default lazy is synchronized, so only one AdmobManager is ever created even
         * when several threads touch it first.
         */
        val instance: AdmobManager by lazy { AdmobManager() }
    }

    override fun initialize(context: Context) {
        MobileAds.initialize(context) { status ->
            Log.d(TAG, "AdMob adapters count ${status.adapterStatusMap.size}")
            // Counts adapters in the READY state; it is used only in the not-ready report below.
            var readyCount = 0
            val statusLog = buildString {
                status.adapterStatusMap.forEach { (name, value) ->
                    Log.d(TAG, "AdMob $name: ${value.initializationState}")
                    append(name)
                        .append("=")
                        .append(value.initializationState.name)
                        .append(";")
                    // One READY adapter is enough to mark the whole manager ready.
                    if (value.initializationState == AdapterStatus.State.READY) {
                        readyCount++
                        _isReady = true
                    }
                }
            }
            // On a first call this branch runs only when readyCount is 0, because any READY
            // adapter sets the flag. For example, with 4 adapters and none ready it reports
            // ready=0 notReady=4 total=4.
            if (!isReady()) {
                val total = status.adapterStatusMap.size
                val notReady = total - readyCount
                FirebaseCrashlytics.getInstance().log(
                    "AdMob not ready: ready=$readyCount notReady=$notReady total=$total adapters=$statusLog"
                )
                logAdmobNotReadyEvent(
                    context = context,
                    readyCount = readyCount,
                    notReadyCount = notReady,
                    totalCount = total
                )
            }
            if (isReady()) {
                // Posting to the main looper runs the status log and the first preload on the main
                // thread, no matter which thread delivered the initialization callback.
                Handler(Looper.getMainLooper()).post {
                    notifyStatusChange()
                    preload(context = context)
                }
            } else {
                Log.d(TAG, "AD MOB IS NOT READY")
            }
        }
    }

    /**
     * Only writes the current readiness and the three states to the debug log; no listeners are
     * called.
     */
    private fun notifyStatusChange() {
        Log.d(TAG, "Ad Status: Ready=${isReady()}, Interstitial=$interstitialState, Rewarded=$rewardedState, RI=$riState")
    }

    /**
     * The early network check skips all three loads at once; each loader then checks again on its
     * own, because retries call the loaders directly.
     */
    override fun preload(context: Context) {
        if (!NetworkAvailabilityHelper.isNetworkAvailable(context)) {
            Log.d(TAG, "Network unavailable, skipping ad preload")
            return
        }

        loadInterstitial(context)
        loadRewarded(context)
        loadRewardedInterstitial(context)
    }

    /**
     * Rejecting READY and LOADING prevents duplicate requests when preload is called repeatedly,
     * while IDLE and NO_FILL go ahead and load.
     */
    private fun loadInterstitial(context: Context) {
        if (interstitialState == AdState.READY || interstitialState == AdState.LOADING) return
        // Returning here leaves the state unchanged and schedules nothing, so loading for this
        // format stops until preload or a finished show calls it again.
        if (!NetworkAvailabilityHelper.isNetworkAvailable(context)) {
            Log.d(TAG, "Network unavailable, skipping interstitial load")
            return
        }

        // Set before calling load so that a second call arriving before the callback is rejected
        // by the guard above.
        interstitialState = AdState.LOADING
        InterstitialAd.load(
            context,
            AdmobIds.interstitial,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    interstitialAd?.setImmersiveMode(true)
                    interstitialAttempts = 0
                    interstitialState = AdState.READY
                    notifyStatusChange()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    // A no-fill gets one long wait instead of the counted backoff, since retrying
                    // quickly is unlikely to find inventory.
                    val isNoFill = error.code == ERROR_CODE_NO_FILL
                    interstitialAd = null
                    if (isNoFill) {
                        Log.d(TAG, "Interstitial no-fill, backing off for 5 minutes")
                        interstitialState = AdState.NO_FILL
                        // The counter is cleared so the next load after the five-minute wait
                        // starts with the full three-retry budget.
                        interstitialAttempts = 0
                        scheduleRetry({ loadInterstitial(context) }, NO_FILL_BACKOFF_MS) { interstitialRetryRunnable = it }
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(
                            Exception("Interstitial failed to load: $error")
                        )
                        Log.e(TAG, "Interstitial failed to load: $error")
                        interstitialState = AdState.IDLE
                        // Example: the first failure gives attempt 1 and a 2000 ms retry, and the
                        // fourth gives 4, which exceeds 3, so the state stays IDLE with no retry.
                        // The counter then stays above 3 until a success, a no-fill or dispose, so
                        // a later manual load that fails again gives up at once.
                        interstitialAttempts++
                        if (interstitialAttempts <= MAX_ATTEMPTS) {
                            val delay = calculateBackoff(interstitialAttempts)
                            Log.d(TAG, "Interstitial retry $interstitialAttempts/$MAX_ATTEMPTS in ${delay}ms")
                            scheduleRetry({ loadInterstitial(context) }, delay) { interstitialRetryRunnable = it }
                        } else {
                            Log.w(TAG, "Interstitial max attempts reached, giving up")
                        }
                    }
                    notifyStatusChange()
                }
            },
        )
    }

    /**
     * Same state machine as loadInterstitial, using the rewardedCredits ad unit and the rewarded
     * fields.
     */
    private fun loadRewarded(context: Context) {
        if (rewardedState == AdState.READY || rewardedState == AdState.LOADING) return
        if (!NetworkAvailabilityHelper.isNetworkAvailable(context)) {
            Log.d(TAG, "Network unavailable, skipping rewarded load")
            return
        }

        rewardedState = AdState.LOADING
        RewardedAd.load(context, AdmobIds.rewardedCredits, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                rewardedAd = ad
                rewardedAd?.setImmersiveMode(true)
                rewardedAttempts = 0
                rewardedState = AdState.READY
                notifyStatusChange()
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                val isNoFill = error.code == ERROR_CODE_NO_FILL
                rewardedAd = null
                if (isNoFill) {
                    Log.d(TAG, "Rewarded no-fill, backing off for 5 minutes")
                    rewardedState = AdState.NO_FILL
                    rewardedAttempts = 0
                    scheduleRetry({ loadRewarded(context) }, NO_FILL_BACKOFF_MS) { rewardedRetryRunnable = it }
                } else {
                    FirebaseCrashlytics.getInstance().recordException(
                        Exception("Rewarded failed to load: $error")
                    )
                    Log.e(TAG, "Rewarded failed to load: $error")
                    rewardedState = AdState.IDLE
                    rewardedAttempts++
                    if (rewardedAttempts <= MAX_ATTEMPTS) {
                        val delay = calculateBackoff(rewardedAttempts)
                        Log.d(TAG, "Rewarded retry $rewardedAttempts/$MAX_ATTEMPTS in ${delay}ms")
                        scheduleRetry({ loadRewarded(context) }, delay) { rewardedRetryRunnable = it }
                    } else {
                        Log.w(TAG, "Rewarded max attempts reached, giving up")
                    }
                }
                notifyStatusChange()
            }
        })
    }

    /**
     * Same state machine as loadInterstitial, using the rewardedInterstitial ad unit and the ri
     * fields.
     */
    private fun loadRewardedInterstitial(context: Context) {
        if (riState == AdState.READY || riState == AdState.LOADING) return
        if (!NetworkAvailabilityHelper.isNetworkAvailable(context)) {
            Log.d(TAG, "Network unavailable, skipping rewarded interstitial load")
            return
        }

        riState = AdState.LOADING
        RewardedInterstitialAd.load(
            context,
            AdmobIds.rewardedInterstitial,
            adRequest,
            object : RewardedInterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedInterstitialAd) {
                    rewardedInterstitialAd = ad
                    rewardedInterstitialAd?.setImmersiveMode(true)
                    riAttempts = 0
                    riState = AdState.READY
                    notifyStatusChange()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    val isNoFill = error.code == ERROR_CODE_NO_FILL
                    rewardedInterstitialAd = null
                    if (isNoFill) {
                        Log.d(TAG, "Rewarded Interstitial no-fill, backing off for 5 minutes")
                        riState = AdState.NO_FILL
                        riAttempts = 0
                        scheduleRetry({ loadRewardedInterstitial(context) }, NO_FILL_BACKOFF_MS) { riRetryRunnable = it }
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(
                            Exception("Rewarded Interstitial failed to load: $error")
                        )
                        Log.e(TAG, "Rewarded Interstitial failed to load: $error")
                        riState = AdState.IDLE
                        riAttempts++
                        if (riAttempts <= MAX_ATTEMPTS) {
                            val delay = calculateBackoff(riAttempts)
                            Log.d(TAG, "Rewarded Interstitial retry $riAttempts/$MAX_ATTEMPTS in ${delay}ms")
                            scheduleRetry({ loadRewardedInterstitial(context) }, delay) { riRetryRunnable = it }
                        } else {
                            Log.w(TAG, "Rewarded Interstitial max attempts reached, giving up")
                        }
                    }
                    notifyStatusChange()
                }
            },
        )
    }

    /**
     * A missing ad is reported at once as false and triggers no load, so the caller must not wait
     * for a show.
     */
    override fun showInterstitial(activity: Activity, onComplete: (Boolean) -> Unit) {
        val ad = interstitialAd
        if (ad == null) {
            onComplete(false)
            return
        }
        // Removes a pending retry so that it cannot start a second load next to the one the
        // dismiss or failure callback starts.
        cancelRetry(interstitialRetryRunnable)
        // The state goes to IDLE while interstitialAd still holds the ad being shown, so
        // isInterstitialReady is false during display, and the guard lets the callbacks' reload go
        // ahead.
        interstitialState = AdState.IDLE
        notifyStatusChange()
        
        // Safety flag to prevent onComplete being called multiple times
        var isCompleted = false
        
        // Every path ends in finish, so onComplete runs at most once even if the SDK sends more
        // than one terminal event.
        fun finish(success: Boolean) {
            if (isCompleted) return
            isCompleted = true
            onComplete(success)
        }

        // Set before show() so that dismiss and show-failure events are both caught. Each one
        // clears the shown ad (not one a preload loaded meanwhile) and starts the next load.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                if (interstitialAd === ad) interstitialAd = null
                loadInterstitial(activity)
                finish(true)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                if (interstitialAd === ad) interstitialAd = null
                loadInterstitial(activity)
                finish(false)
            }

            override fun onAdShowedFullScreenContent() = Unit
        }
        // The callback is already attached, so an immediate show failure still reaches
        // finish(false).
        ad.show(activity)
    }

    /**
     * Same flow as showInterstitial, except that success means a reward was earned rather than the
     * ad being dismissed.
     */
    override fun showRewarded(activity: Activity, onComplete: (Boolean) -> Unit) {
        val ad = rewardedAd
        if (ad == null) {
            onComplete(false)
            return
        }
        cancelRetry(rewardedRetryRunnable)
        rewardedState = AdState.IDLE
        notifyStatusChange()
        
        var isCompleted = false
        // Set only by the reward listener; read on dismissal to report whether the user earned the
        // reward.
        var isRewarded = false
        
        fun finish(success: Boolean) {
            if (isCompleted) return
            isCompleted = true
            onComplete(success)
        }

        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                if (rewardedAd === ad) rewardedAd = null
                loadRewarded(activity)
                // If the reward listener already called finish(true), this call does nothing;
                // otherwise it reports false for an ad closed without a reward.
                finish(isRewarded)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                if (rewardedAd === ad) rewardedAd = null
                loadRewarded(activity)
                finish(false)
            }
        }
        // The reward listener can fire while the ad is still on screen, so onComplete(true) may
        // arrive before the dismissal and before the next load starts.
        ad.show(activity) { rewardItem ->
            Log.d(TAG, "User earned reward: ${rewardItem.amount} ${rewardItem.type}")
            isRewarded = true
            finish(true)
        }
    }

    /**
     * Same reward-tracking flow as showRewarded, applied to the rewarded-interstitial fields and
     * state.
     */
    override fun showRewardedInterstitial(activity: Activity, onComplete: (Boolean) -> Unit) {
        val ad = rewardedInterstitialAd
        if (ad == null) {
            onComplete(false)
            return
        }
        cancelRetry(riRetryRunnable)
        riState = AdState.IDLE
        notifyStatusChange()
        
        var isCompleted = false
        var isRewarded = false
        
        fun finish(success: Boolean) {
            if (isCompleted) return
            isCompleted = true
            onComplete(success)
        }

        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                if (rewardedInterstitialAd === ad) rewardedInterstitialAd = null
                loadRewardedInterstitial(activity)
                finish(isRewarded)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                if (rewardedInterstitialAd === ad) rewardedInterstitialAd = null
                loadRewardedInterstitial(activity)
                finish(false)
            }
        }
        ad.show(activity) { rewardItem ->
            Log.d(TAG, "User earned RI reward: ${rewardItem.amount} ${rewardItem.type}")
            isRewarded = true
            finish(true)
        }
    }

    /**
     * Grows linearly, not exponentially: attempt 2 gives 2000 × 2 = 4000 ms, and only attempt 8 or
     * higher would hit the 15000 ms cap.
     */
    private fun calculateBackoff(attempt: Int): Long {
        return (INITIAL_BACKOFF_MS * attempt).coerceAtMost(MAX_BACKOFF_MS)
    }

    /**
     * The Runnable is stored before it is posted, so a cancel that follows right away can always
     * find it. Each call overwrites the previously stored Runnable for that format.
     */
    private fun scheduleRetry(action: () -> Unit, delayMs: Long, storeRunnable: (Runnable) -> Unit) {
        val runnable = Runnable { action() }
        storeRunnable(runnable)
        mainHandler.postDelayed(runnable, delayMs)
    }

    /**
     * Only removes the callback from the handler; the stored field keeps its reference until
     * dispose clears it.
     */
    private fun cancelRetry(runnable: Runnable?) {
        runnable?.let { mainHandler.removeCallbacks(it) }
    }

    /**
     * Sends the adapter counts to Firebase Analytics so that startups where no adapter became
     * ready can be counted alongside the Crashlytics breadcrumb.
     */
    private fun logAdmobNotReadyEvent(
        context: Context,
        readyCount: Int,
        notReadyCount: Int,
        totalCount: Int,
    ) {
        val bundle = Bundle().apply {
            putInt("ready_count", readyCount)
            putInt("not_ready_count", notReadyCount)
            putInt("adapter_count", totalCount)
        }
        FirebaseAnalytics.getInstance(context).logEvent("admob_not_ready", bundle)
    }

    private var bannerAd: AdView? = null

    /**
     * Each call creates and starts loading a new medium-rectangle AdView with a fresh request,
     * without checking isReady or the network first.
     */
    override fun buildBanner(context: Context): AdView {
        val adView = AdView(context)
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE)
        adView.adUnitId = AdmobIds.bannerMrec
        adView.loadAd(adRequest)
        return adView
    }

    /**
     * Pending retries are removed first so that none can fire after the states reset and start a
     * load on its own.
     */
    override fun dispose() {
        cancelRetry(interstitialRetryRunnable)
        cancelRetry(rewardedRetryRunnable)
        cancelRetry(riRetryRunnable)
        interstitialRetryRunnable = null
        rewardedRetryRunnable = null
        riRetryRunnable = null
        
        // Resetting to IDLE with zero attempts lets a later preload begin again with the full
        // retry budget; _isReady is left unchanged.
        interstitialState = AdState.IDLE
        rewardedState = AdState.IDLE
        riState = AdState.IDLE
        interstitialAttempts = 0
        rewardedAttempts = 0
        riAttempts = 0
        
        interstitialAd = null
        rewardedAd = null
        rewardedInterstitialAd = null
        
        bannerAd?.destroy()
        bannerAd = null
    }
}
