/*
 * Names the four ad formats that the ad code can refer to.
 */
package com.fast.voicevpn.ads

enum class AdType {
    RewardedInterstitial,
    Rewarded,
    Interstitial,
    Custom
}
