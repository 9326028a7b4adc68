// Stand-in for the CAS ad SDK (com.cleveradssolutions.sdk), which no registry serves: AdFormat and
// AdContentInfo, the values the screen-ad callbacks hand to CasManager.
package com.cleveradssolutions.sdk

enum class AdFormat { INTERSTITIAL, REWARDED }

/** Describes the ad a callback reports on. */
class AdContentInfo(val format: AdFormat, val casId: String)
