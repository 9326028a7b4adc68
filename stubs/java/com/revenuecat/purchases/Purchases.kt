// Stand-in for the RevenueCat SDK (com.revenuecat.purchases.Purchases and the calls BillingManager
// makes: logLevel, configure, sharedInstance, getOfferingsWith, getCustomerInfo, purchaseWith,
// PurchasesConfiguration.Builder, PurchaseParams.Builder). There is no store or payment here, so it
// answers unpaid: the current offering lists the app's products with USD prices, the customer has
// no entitlement and every purchase ends in an error. Only a test's own call to
// approveNextPurchaseForTest() lets the next purchase succeed (a subscription then grants
// "unlimited_vpn" for its period). Callbacks run on the main thread.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import java.text.NumberFormat
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Only three levels here; the real LogLevel also has VERBOSE and ERROR.
 */
enum class LogLevel { DEBUG, INFO, WARN }

class PurchasesConfiguration private constructor(val context: Context, val apiKey: String) {
    class Builder(private val context: Context, private val apiKey: String) {
        fun build() = PurchasesConfiguration(context, apiKey)
    }
}

class PurchaseParams private constructor(val activity: Activity, val packageToPurchase: Package) {
    class Builder(private val activity: Activity, private val packageToPurchase: Package) {
        fun build() = PurchaseParams(activity, packageToPurchase)
    }
}

class Purchases private constructor() {

    private val handler = Handler(Looper.getMainLooper())
    private val entitlements = ConcurrentHashMap<String, EntitlementInfo>()

    @Volatile
    private var approveNextPurchase = false

    fun getCustomerInfo(callback: ReceiveCustomerInfoCallback) {
        val info = customerInfo()
        handler.post { callback.onReceived(info) }
    }

    /** Lets the next purchaseWith succeed; for tests only, no app code calls it. */
    @VisibleForTesting
    fun approveNextPurchaseForTest() {
        approveNextPurchase = true
    }

    internal fun offerings(): Offerings {
        val currency = Currency.getInstance(CURRENCY)
        val format = NumberFormat.getCurrencyInstance(Locale.US).apply { this.currency = currency }
        val packages = CATALOG.map { item ->
            val price = Price(format.format(item.amountMicros / 1_000_000.0), item.amountMicros, currency.currencyCode)
            Package(item.packageId, StoreProduct(item.productId, price))
        }
        return Offerings(Offering("default", packages))
    }

    internal fun purchase(
        params: PurchaseParams,
        onError: (PurchasesError, Boolean) -> Unit,
        onSuccess: (StoreTransaction, CustomerInfo) -> Unit
    ) {
        fun fail(message: String) {
            log(LogLevel.WARN, message)
            // userCancelled is always false here; the real SDK sets it to true when the user
            // cancels the purchase.
            handler.post { onError(PurchasesError(message), false) }
        }
        val approved = approveNextPurchase
        approveNextPurchase = false
        val item = CATALOG.find { it.packageId == params.packageToPurchase.identifier }
            ?: return fail("Unknown package ${params.packageToPurchase.identifier}")
        if (params.activity.isFinishing) return fail("Purchase activity is finishing")
        if (!approved) return fail("Purchase not completed: no payment was taken")
        val now = Date()
        if (item.months > 0) {
            val until = Calendar.getInstance().apply { time = now; add(Calendar.MONTH, item.months) }.time
            entitlements[ENTITLEMENT] = EntitlementInfo(ENTITLEMENT, until)
        }
        log(LogLevel.INFO, "Purchased ${item.productId}")
        val transaction = StoreTransaction(item.productId, now)
        val info = customerInfo()
        handler.post { onSuccess(transaction, info) }
    }

    private fun customerInfo() = CustomerInfo(HashMap(entitlements))

    private class CatalogItem(val packageId: String, val productId: String, val amountMicros: Long, val months: Int)

    companion object {
        private const val TAG = "Purchases"
        private const val CURRENCY = "USD"
        private const val ENTITLEMENT = "unlimited_vpn"

        /** The store listing of this stand-in: months > 0 marks a subscription. */
        private val CATALOG = listOf(
            CatalogItem("credits_50", "credits_50", 990_000, 0),
            CatalogItem("credits_150", "credits_150", 1_990_000, 0),
            CatalogItem("credits_500", "credits_500", 7_990_000, 0),
            CatalogItem("credits_1500", "credits_1500", 19_990_000, 0),
            CatalogItem("\$rc_monthly", "unlimited_monthly", 6_990_000, 1),
            CatalogItem("\$rc_annual", "unlimited_annual", 49_990_000, 12)
        )

        private var instance: Purchases? = null

        var logLevel: LogLevel = LogLevel.INFO

        val sharedInstance: Purchases
            get() = instance
                ?: throw IllegalStateException("Purchases is not configured: call Purchases.configure first")

        fun configure(configuration: PurchasesConfiguration): Purchases {
            require(configuration.apiKey.isNotBlank()) { "RevenueCat API key is empty" }
            log(LogLevel.DEBUG, "Configured for ${configuration.context.packageName}")
            return Purchases().also { instance = it }
        }

        internal fun log(level: LogLevel, message: String) {
            if (level < logLevel) return
            when (level) {
                LogLevel.DEBUG -> Log.d(TAG, message)
                LogLevel.INFO -> Log.i(TAG, message)
                LogLevel.WARN -> Log.w(TAG, message)
            }
        }
    }
}

/** This stand-in always has its listing, so onError is never called. */
fun Purchases.getOfferingsWith(
    @Suppress("UNUSED_PARAMETER") onError: (PurchasesError) -> Unit,
    onSuccess: (Offerings) -> Unit
) {
    val offerings = offerings()
    Handler(Looper.getMainLooper()).post { onSuccess(offerings) }
}

fun Purchases.purchaseWith(
    params: PurchaseParams,
    onError: (PurchasesError, Boolean) -> Unit,
    onSuccess: (StoreTransaction, CustomerInfo) -> Unit
) = purchase(params, onError, onSuccess)
