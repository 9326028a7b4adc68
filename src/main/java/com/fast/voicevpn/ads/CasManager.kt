/*
 * Wraps the CAS ad SDK as a lazily created singleton behind IAdManager, offering interstitial and
 * rewarded ads but no banner or rewarded interstitial. initialize must run first: its completion
 * listener marks the manager ready, builds both ad objects with autoload enabled and calls
 * preload. Each show call stores the caller's completion, and the matching content callback takes
 * it, clears it and invokes it once with the outcome. A rewarded outcome depends on a flag that
 * the reward listener sets before the ad is dismissed. dispose drops pending completions, destroys
 * both ads and resets the ready and loading flags.
 */
package com.fast.voicevpn.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View

import com.cleveradssolutions.sdk.AdContentInfo
import com.cleveradssolutions.sdk.AdFormat
import com.cleveradssolutions.sdk.screen.CASInterstitial
import com.cleveradssolutions.sdk.screen.CASRewarded
import com.cleveradssolutions.sdk.screen.OnRewardEarnedListener
import com.cleveradssolutions.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.android.CAS
import com.fast.voicevpn.helper.NetworkAvailabilityHelper
import com.fast.voicevpn.service.TProxyService
import com.google.firebase.crashlytics.FirebaseCrashlytics

class CasManager private constructor() : IAdManager {

    /**
     * Set only after CAS initialization reports no error; it gates preload and every readiness
     * check.
     */
    private var _isReady = false
    /**
     * True from the start of initialize until the SDK reports back or throws, so repeated
     * initialize calls return early.
     */
    private var _isLoading = false
    override fun isReady(): Boolean = _isReady
    /**
     * Needs both a ready SDK and a loaded interstitial; stays false until setupAdObjects has
     * created the object.
     */
    override fun isInterstitialReady(): Boolean = _isReady && interstitialAd?.isLoaded() == true
    override fun isRewardedReady(): Boolean = _isReady && rewardedAd?.isLoaded() == true
    override val supportsRewardedInterstitial = false
    override fun isRewardedInterstitialReady() = false  // CAS has no equivalent
    override fun isLoading(): Boolean = _isLoading
    private var interstitialAd: CASInterstitial? = null
    private var rewardedAd: CASRewarded? = null
    private val interstitialCallback = object : ScreenAdContentCallback {
        override fun onAdFailedToShow(adFormat: AdFormat, error: AdError) {
            Log.e(TAG, "Interstitial failed to show: ${error.message}")
            FirebaseCrashlytics.getInstance().log("CAS interstitial show failed: ${error.message}")
            // Clearing the field before invoking means a completion fires at most once, even if
            // another callback arrives later.
            val cb = interstitialCompletion; interstitialCompletion = null
            cb?.invoke(false)
        }
        override fun onAdDismissed(info: AdContentInfo) {
            val cb = interstitialCompletion; interstitialCompletion = null
            cb?.invoke(true)
        }
    }
    private val rewardedCallback = object : ScreenAdContentCallback {
        override fun onAdFailedToShow(adFormat: AdFormat, error: AdError) {
            Log.e(TAG, "Rewarded failed to show: ${error.message}")
            FirebaseCrashlytics.getInstance().log("CAS rewarded show failed: ${error.message}")
            // Resetting the earned flag means a failed show reports false and the next show starts
            // clean.
            val cb = rewardedCompletion; rewardedCompletion = null; rewardEarned = false
            cb?.invoke(false)
        }
        override fun onAdDismissed(info: AdContentInfo) {
            val cb = rewardedCompletion; rewardedCompletion = null
            // The dismissal outcome is whether onUserEarnedReward ran during this show; for
            // example, closing the ad early leaves it false, so the caller gets false.
            val earned = rewardEarned; rewardEarned = false
            cb?.invoke(earned)
        }
    }

    // Pending completions, invoked once from the content callbacks.

    private var interstitialCompletion: ((Boolean) -> Unit)? = null
    private var rewardedCompletion:     ((Boolean) -> Unit)? = null
    private var rewardEarned = false  // earned flag for rewarded

    override fun initialize(context: Context) {
        // A second call while initialization is pending, or after it succeeded, does nothing;
        // after a failure both flags are false, so a retry runs again.
        if (_isReady || _isLoading) return
        _isLoading = true

        try {
            CAS.buildManager()
                .withCasId(CAS_ID)
                .withTestAdMode(false)
                .withCompletionListener(object : InitializationListener {
                    override fun onCASInitialized(config: InitialConfiguration) {
                        _isLoading = false
                        if (config.error == null) {
                            Log.d(TAG, "CAS initialized. Country=${config.countryCode}")
                            _isReady = true
                            setupAdObjects()
                            // Reuses the context given to initialize, so loading starts right
                            // after the ad objects exist.
                            preload(context)
                        } else {
                            Log.e(TAG, "CAS initialization failed: ${config.error}")
                            FirebaseCrashlytics.getInstance().log("CAS init failed: ${config.error}")
                            _isReady = false
                        }
                    }
                })
                .build(context)
        } catch (e: Exception) {
            // A synchronous failure while building leaves the manager neither ready nor loading,
            // so another initialize call can try again.
            _isLoading = false
            _isReady = false
            Log.e(TAG, "CAS initialize exception: $e")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun setupAdObjects() {
        interstitialAd = CASInterstitial(CAS_ID).apply {
            setContentCallback(interstitialCallback)
            setAutoloadEnabled(true)
        }
        rewardedAd = CASRewarded(CAS_ID).apply {
            setContentCallback(rewardedCallback)
            setAutoloadEnabled(true)
        }
    }

    override fun preload(context: Context) {
        // Before initialization succeeds the ad objects are null, so there is nothing to load.
        if (!_isReady) return
        if (!NetworkAvailabilityHelper.isNetworkAvailable(context)) {
            Log.d(TAG, "Network unavailable, skipping CAS preload")
            return
        }
        if (TProxyService.isRunning()) {
            Log.d(TAG, "VPN active — skipping CAS preload to avoid tunnelling ad SDK traffic")
            return
        }
        // Only ad objects that exist and are not yet loaded get a load request.
        interstitialAd?.let { if (!it.isLoaded()) it.load(context) }
        rewardedAd?.let     { if (!it.isLoaded()) it.load(context) }
    }

    override fun showInterstitial(activity: Activity, onComplete: (Boolean) -> Unit) {
        val ad = interstitialAd
        // A missing or unloaded ad reports false at once, so the caller still gets a result
        // without any show.
        if (ad == null || !ad.isLoaded()) {
            onComplete(false); return
        }
        // Stored before show so the content callback can find it; an earlier completion that has
        // not fired yet is overwritten.
        interstitialCompletion = onComplete
        ad.show(activity)   // callback is fired by ScreenAdContentCallback
    }

    override fun showRewarded(activity: Activity, onComplete: (Boolean) -> Unit) {
        val ad = rewardedAd
        if (ad == null || !ad.isLoaded()) {
            onComplete(false); return
        }
        // Reset before showing so a reward from an earlier show cannot count for this one.
        rewardEarned = false
        rewardedCompletion = onComplete
        ad.show(activity, object : OnRewardEarnedListener {
            override fun onUserEarnedReward(info: AdContentInfo) {
                rewardEarned = true
            }
        })
        // Completion is called in rewardedCallback
    }

    /**
     * Always reports false immediately, which matches supportsRewardedInterstitial being false.
     */
    override fun showRewardedInterstitial(activity: Activity, onComplete: (Boolean) -> Unit) {
        // CAS does not support a separate rewarded interstitial format
        onComplete(false)
    }

    override fun buildBanner(context: Context): View? {
        // This manager provides no banner.
        return null
    }

    /**
     * Pending completions are dropped without being invoked, so a caller still waiting on a show
     * gets no result.
     */
    override fun dispose() {
        interstitialCompletion = null
        rewardedCompletion     = null
        rewardEarned           = false
        interstitialAd?.destroy()
        interstitialAd = null
        rewardedAd?.destroy()
        rewardedAd = null
        // With both flags false after dispose, initialize will run its full setup again.
        _isReady   = false
        _isLoading = false
        Log.d(TAG, "CasManager disposed")
    }

    companion object {
        private const val TAG = "CasManager"
        /**
         * Used both to build the SDK manager and as the identifier for each ad object.
         */
        const val CAS_ID = "YOUR_CAS_ID"

        /**
         * Created on first access and shared after that; the private constructor leaves this as
         * the only way to get an instance.
         */
        val instance: CasManager by lazy { CasManager() }
    }
}
