/*
 * Defines the contract each ad source implements. It covers per-format readiness checks,
 * initialize and preload, show methods that report success through onComplete(Boolean), an
 * optional banner view, and dispose.
 */
package com.fast.voicevpn.ads

import android.app.Activity
import android.content.Context
import android.view.View

interface IAdManager {
    fun isReady(): Boolean
    fun isInterstitialReady(): Boolean
    fun isRewardedReady(): Boolean
    fun isRewardedInterstitialReady(): Boolean
    val supportsRewardedInterstitial: Boolean
    fun isLoading(): Boolean
    fun buildBanner(context: Context): View?
    fun initialize(context: Context)
    fun preload(context: Context)
    fun showInterstitial(activity: Activity, onComplete: (Boolean) -> Unit)
    fun showRewarded(activity: Activity, onComplete: (Boolean) -> Unit)
    fun showRewardedInterstitial(activity: Activity, onComplete: (Boolean) -> Unit)
    fun dispose()
}
