package com.fast.voicevpn.billing

/**
 * price, priceCurrencyCode and rcPackage are mutable, yet they still count in equals and hashCode.
 */
data class CreditTileModel(
    val credits: String,
    val summaryLine: String,
    val explanation: String,
    var price: String? = null,  // Optional raw price string
    var priceCurrencyCode: String? = null, // Optional currency code
    val purchaseId: String,     // Product ID
    val tag: String? = null,
    val showCoin: Boolean = true,
    var rcPackage: com.revenuecat.purchases.Package? = null // RevenueCat package
)
