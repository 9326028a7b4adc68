/*
 * Checks the billing layer against the test store. setUp clears the database and purchasing state,
 * then initializes BillingManager. It then waits until the manager is ready and every credit pack
 * is bound to a store package. One test reads the offered packs and subscriptions and lets a
 * purchase go unapproved. That purchase must end in state 2 with no credit event written and no
 * premium. The other test approves the next purchase first, then expects state 1, premium, and a
 * stored subscription end later than now.
 */
package com.fast.voicevpn.billing

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.fast.voicevpn.achievement.TestEnv
import com.fast.voicevpn.db.DBManager
import com.revenuecat.purchases.Purchases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        TestEnv.freshDb(app)
        BillingManager.resetPurchasingState()
        BillingManager.init(app)
        // Waiting only for isReady is not enough: the tests read rcPackage on packs and
        // subscriptions, so the wait holds until every pack carries one.
        TestEnv.until { BillingManager.isReady.value && BillingManager.oneTimePurchases.value.all { it.rcPackage != null } }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun showsStorePackagesAndPurchaseEndsUnpaid() {
        val packs = BillingManager.oneTimePurchases.value
        assertEquals(listOf("1500", "500", "150", "50"), packs.map { it.credits })
        assertEquals("$0.99", packs.last().price)
        assertEquals(listOf("\$rc_annual", "\$rc_monthly"), BillingManager.subscriptions.value.map { it.purchaseId })
        assertTrue(BillingManager.subscriptions.value.all { it.price!!.startsWith("$") && it.rcPackage != null })

        BillingManager.purchase(activity, packs.last(), isSubscription = false)
        // Right after purchase returns the state is still 0, so the outcome arrives later and the
        // test has to wait for it.
        assertEquals(0, BillingManager.purchasingState.value)
        TestEnv.until { BillingManager.purchasingState.value == 2 }
        assertNull(TestEnv.io { DBManager.creditEventDao.getLastEvent() })
        assertFalse(BillingManager.isPremium().value)
    }

    @Test
    fun approvedSubscriptionStoresItsEndAndMakesPremium() {
        // The approval covers only the next purchase, so it must come before purchase is called.
        Purchases.sharedInstance.approveNextPurchaseForTest()
        val monthly = BillingManager.subscriptions.value.single { it.purchaseId == "\$rc_monthly" }
        BillingManager.purchase(activity, monthly, isSubscription = true)
        TestEnv.until { BillingManager.purchasingState.value == 1 }
        assertTrue(BillingManager.isPremium.value)
        assertTrue(TestEnv.io { DBManager.stateDao.getSubscriptionUntilDate() } > System.currentTimeMillis())
    }
}
