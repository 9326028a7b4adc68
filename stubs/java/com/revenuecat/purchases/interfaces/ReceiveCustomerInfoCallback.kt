// Stand-in for the RevenueCat SDK (com.revenuecat.purchases.interfaces), which has no store here:
// the callback Purchases.getCustomerInfo answers through.
package com.revenuecat.purchases.interfaces

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError

/**
 * Callback pair through which a customer-info request reports either the loaded info or an error.
 */
interface ReceiveCustomerInfoCallback {
    fun onReceived(customerInfo: CustomerInfo)
    fun onError(error: PurchasesError)
}
