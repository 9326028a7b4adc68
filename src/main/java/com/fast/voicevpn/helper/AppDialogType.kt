/*
 * Lists the fixed set of dialog kinds that a dialog request carries as its type.
 */
package com.fast.voicevpn.helper

enum class AppDialogType {
    NotificationRequired,
    UpdateRequired,
    InsufficientCredits,
    BackendUnreachable,
    ZeroCredits,
    MoreAds,
    RateOnPlayStore,
    FeedbackPrompt,
    NoAdsSuggestPurchase,
    NoAdsTokenReward,
    NoAdsConnectRetry,
    DisconnectVpn,
    NoAdsSuggestGames
}
