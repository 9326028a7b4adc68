// Stand-in for the RevenueCat SDK (com.revenuecat.purchases) data types BillingManager reads:
// Offerings.current, Offering.availablePackages, Package.identifier / product.price (formatted,
// currencyCode, amountMicros), CustomerInfo.entitlements[id] (isActive, expirationDate),
// StoreTransaction and PurchasesError.message.
package com.revenuecat.purchases

import java.util.Date

class Offerings(val current: Offering?)

class Offering(val identifier: String, val availablePackages: List<Package>)

class Package(val identifier: String, val product: StoreProduct)

class StoreProduct(val id: String, val price: Price)

class Price(val formatted: String, val amountMicros: Long, val currencyCode: String)

class CustomerInfo(val entitlements: Map<String, EntitlementInfo>)

/** Active until expirationDate; without one it never expires. */
class EntitlementInfo(val identifier: String, val expirationDate: Date?) {
    val isActive: Boolean
        get() = expirationDate?.after(Date()) ?: true
}

class StoreTransaction(val productId: String, val purchaseTime: Date)

class PurchasesError(val message: String)
