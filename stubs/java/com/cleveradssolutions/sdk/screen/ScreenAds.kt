// Stand-in for the CAS ad SDK screen ads (com.cleveradssolutions.sdk.screen), which no registry
// serves: CASInterstitial and CASRewarded with the members CasManager calls (setContentCallback,
// setAutoloadEnabled, isLoaded, load, show, destroy), ScreenAdContentCallback and
// OnRewardEarnedListener. There is no ad network here: load() marks the ad loaded; show() plays no
// ad, reports the reward first (rewarded) and then the dismissal, and leaves the ad unloaded
// (autoload loads it again). Callbacks run on the main thread.
package com.cleveradssolutions.sdk.screen

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.cleveradssolutions.sdk.AdContentInfo
import com.cleveradssolutions.sdk.AdFormat
import com.cleversolutions.ads.AdError

interface ScreenAdContentCallback {
    fun onAdFailedToShow(adFormat: AdFormat, error: AdError)
    fun onAdDismissed(info: AdContentInfo)
}

fun interface OnRewardEarnedListener {
    fun onUserEarnedReward(info: AdContentInfo)
}

class CASInterstitial(casId: String) {
    private val ad = ScreenAd(AdFormat.INTERSTITIAL, casId)

    fun setContentCallback(callback: ScreenAdContentCallback?) { ad.callback = callback }
    fun setAutoloadEnabled(enabled: Boolean) { ad.autoload = enabled }
    fun isLoaded(): Boolean = ad.loaded
    fun load(context: Context) = ad.load(context)
    fun show(activity: Activity) = ad.show(activity, null)
    fun destroy() = ad.destroy()
}

class CASRewarded(casId: String) {
    private val ad = ScreenAd(AdFormat.REWARDED, casId)

    fun setContentCallback(callback: ScreenAdContentCallback?) { ad.callback = callback }
    fun setAutoloadEnabled(enabled: Boolean) { ad.autoload = enabled }
    fun isLoaded(): Boolean = ad.loaded
    fun load(context: Context) = ad.load(context)
    fun show(activity: Activity, listener: OnRewardEarnedListener) = ad.show(activity, listener)
    fun destroy() = ad.destroy()
}

/** The load/show state both screen-ad formats share. */
internal class ScreenAd(private val format: AdFormat, private val casId: String) {
    private val handler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    private var destroyed = false

    var callback: ScreenAdContentCallback? = null
    var autoload = false

    @Volatile
    var loaded = false
        private set

    fun load(context: Context) {
        if (destroyed) return
        appContext = context.applicationContext
        handler.post {
            if (!destroyed) {
                loaded = true
                Log.d(TAG, "$format loaded")
            }
        }
    }

    fun show(activity: Activity, rewardListener: OnRewardEarnedListener?) {
        val error = when {
            destroyed -> "Ad destroyed"
            !loaded -> "Ad not ready"
            activity.isFinishing || activity.isDestroyed -> "Activity is finishing"
            else -> null
        }
        if (error != null) {
            handler.post { callback?.onAdFailedToShow(format, AdError(error)) }
            return
        }
        loaded = false
        val info = AdContentInfo(format, casId)
        Log.d(TAG, "$format shown (no content played)")
        handler.post {
            rewardListener?.onUserEarnedReward(info)
            callback?.onAdDismissed(info)
            if (autoload) appContext?.let(::load)
        }
    }

    fun destroy() {
        destroyed = true
        loaded = false
        callback = null
        handler.removeCallbacksAndMessages(null)
    }

    private companion object {
        const val TAG = "CAS"
    }
}
