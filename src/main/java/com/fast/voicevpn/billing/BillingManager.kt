/*
 * Keeps the app's purchase state, backed by the RevenueCat SDK, in StateFlows that the UI
 * collects. init configures the SDK, seeds placeholder tiles with display prices and loads the
 * cached premium flag from the database. It then fetches offerings, which attach store packages
 * and prices to the tiles, and only after that syncs the "unlimited_vpn" entitlement into the
 * database. purchase reports progress through purchasingState: -1 idle, 0 in progress, 1 success,
 * 2 failure. init must run before purchase, because isReady stays false until at least one
 * offering package matches a tile.
 */
package com.fast.voicevpn.billing

import android.app.Activity
import android.app.Application
import android.util.Log
import com.fast.voicevpn.R
import com.fast.voicevpn.db.DBManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.purchaseWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object BillingManager {
    private const val TAG = "BillingManager"
    /**
     * The IO dispatcher suits the DAO calls, and SupervisorJob keeps one failed database coroutine
     * from cancelling the others launched here.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _isReady = MutableStateFlow(false)
    val isReady = _isReady.asStateFlow()

    private val _oneTimePurchases = MutableStateFlow<List<CreditTileModel>>(emptyList())
    val oneTimePurchases = _oneTimePurchases.asStateFlow()

    private val _subscriptions = MutableStateFlow<List<CreditTileModel>>(emptyList())
    val subscriptions = _subscriptions.asStateFlow()

    /**
     * -1 is idle (set by resetPurchasingState), 0 means a purchase is running, 1 success, 2
     * failure.
     */
    private val _purchasingState = MutableStateFlow(-1)
    val purchasingState = _purchasingState.asStateFlow()

    private val _isPremium = MutableStateFlow(false)
    val isPremium = _isPremium.asStateFlow()
    /**
     * Kotlin compiles the getter of a property whose name starts with "is" as isPremium(), so this
     * function needs another JVM name to avoid a clash; Java callers see it as isPremiumFlow().
     */
    @JvmName("isPremiumFlow") fun isPremium(): StateFlow<Boolean> = isPremium

    /**
     * Must be called once before any other member, since refreshOfferings, checkSubscriptionStatus
     * and purchase all use Purchases.sharedInstance, which exists only after configure.
     */
    fun init(application: Application) {
        Purchases.logLevel = LogLevel.DEBUG
        Purchases.configure(
            PurchasesConfiguration.Builder(
                application,
                application.getString(R.string.revenuecat_api_key)
            ).build()
        )

        // Create initial models, prices will be updated later
        _oneTimePurchases.value = sortByPriceDesc(
            listOf(
                CreditTileModel(
                    "50",
                    application.getString(R.string.ct_24h_access),
                    application.getString(R.string.ct_3_days_work_hours),
                    "$0.99",
                    null,
                    purchaseId = "credits_50"
                ),
                CreditTileModel(
                    "150",
                    application.getString(R.string.ct_72h_access),
                    application.getString(R.string.ct_2_weeks_work_hours),
                    "$1.99",
                    null,
                    purchaseId = "credits_150",
                    tag = application.getString(R.string.ct_most_popular)
                ),
                CreditTileModel(
                    "500",
                    application.getString(R.string.ct_1week_full),
                    application.getString(R.string.ct_60_days_work_hours),
                    "$7.99",
                    null,
                    purchaseId = "credits_500"
                ),
                CreditTileModel(
                    "1500",
                    application.getString(R.string.ct_1month_full),
                    application.getString(R.string.ct_6_months_work_hours),
                    "$19.99",
                    null,
                    purchaseId = "credits_1500",
                    tag = application.getString(R.string.ct_best_value)
                )
            )
        )

        // The escaped "\$" keeps a literal dollar sign, so these tiles match RevenueCat's package
        // identifiers such as "$rc_monthly" instead of being read as string templates.
        _subscriptions.value = sortByPriceDesc(
            listOf(
                CreditTileModel(
                    application.getString(R.string.ct_monthly),
                    application.getString(R.string.ct_unlimited_access),
                    application.getString(R.string.ct_no_limits),
                    "$6.99/mo",
                    null,
                    "\$rc_monthly",
                    null,
                    false
                ),
                CreditTileModel(
                    application.getString(R.string.ct_annual),
                    application.getString(R.string.ct_unlimited_access),
                    application.getString(R.string.ct_save_40),
                    "$49.99/year",
                    null,
                    "\$rc_annual",
                    application.getString(R.string.ct_smart_choice),
                    false
                )
            )
        )

        // Both calls return at once: offerings arrive later through a callback, while the database
        // read runs on the IO scope and shows the last stored premium status meanwhile.
        refreshOfferings()
        checkDbPremiumStatus()
    }

    private fun refreshOfferings() {
        // If there is no current offering, an empty list is passed on, so no tile matches and
        // isReady becomes false.
        Purchases.sharedInstance.getOfferingsWith(
            onError = { error ->
                FirebaseCrashlytics.getInstance().recordException(Exception("Error fetching offerings: ${error.message}"))
                Log.e(TAG, "Error fetching offerings: ${error.message}")
            },
            onSuccess = { offerings ->
                val packages = offerings.current?.availablePackages ?: emptyList()
                updateModelsWithPackages(packages)

                // Check subscription status AFTER we have initialized the Products
                checkSubscriptionStatus()
            }
        )
    }

    /**
     * Updates UI models with data from RevenueCat Packages.
     */
    internal fun updateModelsWithPackages(packages: List<Package>) {
        // Tiles are matched by package identifier against purchaseId and mutated in place, so the
        // existing objects gain rcPackage and the store's localized price.
        val currentOneTime = _oneTimePurchases.value
        val currentSubs = _subscriptions.value
        var purchasesFound = false

        packages.forEach { rcPackage ->
            val productIdentifier = rcPackage.identifier

            // Try to find matching model in one-time purchases
            val oneTimeItem = currentOneTime.find { it.purchaseId == productIdentifier }
            if (oneTimeItem != null) {
                oneTimeItem.rcPackage = rcPackage
                oneTimeItem.price = rcPackage.product.price.formatted
                oneTimeItem.priceCurrencyCode = rcPackage.product.price.currencyCode
                purchasesFound = true
            }

            // Try to find matching model in subscriptions
            val subItem = currentSubs.find { it.purchaseId == productIdentifier }
            if (subItem != null) {
                subItem.rcPackage = rcPackage
                subItem.price = rcPackage.product.price.formatted
                subItem.priceCurrencyCode = rcPackage.product.price.currencyCode
                purchasesFound = true
            }
        }

        // Notify collectors
        _oneTimePurchases.value = sortByPriceDesc(ArrayList(currentOneTime))
        _subscriptions.value = sortByPriceDesc(ArrayList(currentSubs))

        // Setting isReady to true only if offers actually came back from RevenueCat
        _isReady.value = purchasesFound
    }

    private fun checkDbPremiumStatus() {
        scope.launch {
            // Premium while the stored subscription end date lies in the future
            val subscriptionUntilDate = DBManager.stateDao.getSubscriptionUntilDate()
            // A stored value of 0 (no subscription) or any past timestamp gives false.
            _isPremium.value = subscriptionUntilDate > System.currentTimeMillis()
        }
    }

    private fun checkSubscriptionStatus() {
        Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                val entitlement = customerInfo.entitlements["unlimited_vpn"]
                if (entitlement != null && entitlement.isActive) {
                    // A missing expiration date becomes 0, so an active entitlement without one is
                    // stored as 0 and reported as not premium.
                    val expiryTime = entitlement.expirationDate?.time ?: 0L
                    scope.launch {
                        DBManager.stateDao.setSubscriptionUntilDate(expiryTime)
                        _isPremium.value = expiryTime > System.currentTimeMillis()
                    }
                } else {
                    // No active entitlement
                    scope.launch {
                        // Clearing the stored date keeps the next checkDbPremiumStatus from
                        // reporting a lapsed subscription as premium.
                        DBManager.stateDao.setSubscriptionUntilDate(0L)
                        _isPremium.value = false
                    }
                }
            }

            // On error the database and isPremium keep their previous values.
            override fun onError(error: PurchasesError) {
                FirebaseCrashlytics.getInstance().recordException(Exception("Error checking subscription: ${error.message}"))
                Log.e(TAG, "Error checking subscription: ${error.message}")
            }
        })
    }

    fun purchase(activity: Activity, tile: CreditTileModel, isSubscription: Boolean) {
        val rcPackage = tile.rcPackage

        // Without offerings no tile has a package, so the attempt is recorded and reported as
        // failure (2) right away.
        if (!_isReady.value) {
            FirebaseCrashlytics.getInstance().recordException(IllegalStateException("Purchase attempted while Billing not ready"))
            _purchasingState.value = 2
            return
        }

        if (rcPackage == null) {
            _purchasingState.value = 2
            return
        }
        // Set before the SDK call so the UI can show progress; every later path sets it to 1 or 2.
        _purchasingState.value = 0

        try {
            val purchaseParams = PurchaseParams.Builder(activity, rcPackage).build()

            Purchases.sharedInstance.purchaseWith(
                purchaseParams,
                onError = { error, _ ->
                    FirebaseCrashlytics.getInstance().recordException(Exception("Purchase error: ${error.message}"))
                    Log.e(TAG, "Purchase error: ${error.message}")
                    _purchasingState.value = 2
                },
                onSuccess = { _, customerInfo ->
                    scope.launch {
                        // This runs on the IO scope because both branches write to the database
                        // before reporting success.
                        if (isSubscription) {
                            val entitlement = customerInfo.entitlements["unlimited_vpn"]
                            // A subscription purchase counts as successful only if the returned
                            // customer info already holds the active entitlement; otherwise state
                            // 2 is reported.
                            if (entitlement == null || !entitlement.isActive) {
                                _purchasingState.value = 2
                                return@launch
                            }
                            val expiryTime = entitlement.expirationDate?.time ?: 0L
                            DBManager.stateDao.setSubscriptionUntilDate(expiryTime)
                            _isPremium.value = expiryTime > System.currentTimeMillis()
                            _purchasingState.value = 1
                        } else {
                            // The tile's credits text is parsed, so "150" adds 150, while a
                            // non-numeric value gives 0 and is reported as failure.
                            val creditsToAdd = tile.credits.toIntOrNull() ?: 0
                            if (creditsToAdd <= 0) {
                                _purchasingState.value = 2
                                return@launch
                            }
                            // Records the credit grant together with the product id; state 1 is
                            // set only after this write returns.
                            DBManager.creditEventDao.onIapPurchase(creditsToAdd, tile.purchaseId)
                            _purchasingState.value = 1
                        }
                    }
                }
            )
        } catch (e: Throwable) {
            // Catches exceptions thrown while building the params or starting the purchase; errors
            // reported by the SDK later go through onError instead.
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(TAG, "Purchase invocation failed", e)
            _purchasingState.value = 2
        }
    }

    /**
     * Returns the flow to idle so a collector handling 1 or 2 does not react to the same result
     * again.
     */
    fun resetPurchasingState() {
        _purchasingState.value = -1
    }

    /**
     * Replaces both lists as given, with no sorting and no package matching.
     */
    internal fun setInitialPurchases(oneTime: List<CreditTileModel>, subs: List<CreditTileModel>) {
        _oneTimePurchases.value = oneTime
        _subscriptions.value = subs
    }

    internal fun sortByPriceDesc(items: List<CreditTileModel>): List<CreditTileModel> {
        // sortedByDescending is stable, so tiles with equal price keep their input order.
        return items.sortedByDescending { it.sortingPriceMicros() }
    }

    /**
     * Gets price from RevenueCat if available, otherwise from our display string,
     * falling back to the credits amount.
     */
    internal fun CreditTileModel.sortingPriceMicros(): Long {
        // The price source is chosen in order: store micros, then the display string, then
        // credits. For example, "$49.99/year" parses to 49,990,000 and "$6.99/mo" to 6,990,000, so
        // annual sorts above monthly. A tile with no price and credits "500" gets 500,000,000.
        val microsFromStore = rcPackage?.product?.price?.amountMicros
        if (microsFromStore != null) return microsFromStore
        val microsFromDisplay = price?.let { parsePriceMicros(it) }
        if (microsFromDisplay != null) return microsFromDisplay
        val creditsValue = credits.toLongOrNull() ?: 0L
        return creditsValue * 1_000_000
    }

    /**
     * Best-effort parsing of a currency string into micros.
     * For example: "$4.99" -> 4,990,000.
     */
    internal fun parsePriceMicros(rawPrice: String): Long? {
        // Everything except digits, dots and commas is removed, so "$6.99/mo" becomes "6.99".
        val sanitized = rawPrice.replace(Regex("[^\\d.,]"), "")
        if (sanitized.isBlank()) return null
        // Treat comma as decimal separator.
        val normalized = sanitized.replace(",", ".")
        val amount = normalized.toDoubleOrNull() ?: return null
        // toLong drops any fractional micros instead of rounding.
        return (amount * 1_000_000).toLong()
    }
}
