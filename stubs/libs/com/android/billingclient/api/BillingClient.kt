// Stand-in for Google Play Billing 3.x (com.android.billingclient.api): the store is not rebuilt
// and no served version has the 3.x members the code calls. It answers unpaid: it connects, sells
// nothing, holds no purchases, and a purchase flow ends without a purchase.
// Test hooks (only a test's own call uses them): BillingClient.testAddSkuDetails(type, details)
// puts a product on sale; BillingClient.testRecordPurchase(type, purchase) records that the user
// paid for one: queryPurchases(type) then lists it and a purchase flow for its sku ends with it;
// BillingClient.testReset() empties the store.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor(context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases(): Builder = this

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * Builds without any check; Play Billing 3's build() throws IllegalArgumentException when
         * no listener was set or enablePendingPurchases was not called.
         */
        fun build(): BillingClient = BillingClient(listener)
    }

    fun startConnection(listener: BillingClientStateListener) {
        // Calls back at once on the caller's thread, before startConnection returns; the real
        // client reports setup later, once it is bound to the Play service.
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = synchronized(store) {
            store.skuDetails.filter { it.first == params.type && it.second.sku in params.skusList }.map { it.second }
        }
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details.toMutableList())
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        val purchases = synchronized(store) { store.purchases.filter { it.first == skuType }.map { it.second } }
        return Purchase.PurchasesResult(purchases)
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val paid = synchronized(store) { store.purchases.map { it.second }.filter { it.sku == params.skuDetails.sku } }
        // The listener runs before launchBillingFlow returns and no purchase screen is shown; the
        // real client reports the outcome later, once the user leaves the purchase screen.
        if (paid.isEmpty()) listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        else listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), paid.toMutableList())
        return BillingResult(BillingResponseCode.OK)
    }

    internal fun acknowledge(purchaseToken: String): BillingResult {
        val purchase = synchronized(store) { store.purchases.map { it.second }.firstOrNull { it.purchaseToken == purchaseToken } }
            ?: return BillingResult(BillingResponseCode.ITEM_NOT_OWNED)
        purchase.isAcknowledged = true
        return BillingResult(BillingResponseCode.OK)
    }

    /** What a test's own call put on sale and recorded as bought, each with its sku type. */
    private class Store {
        val skuDetails = mutableListOf<Pair<String, SkuDetails>>()
        val purchases = mutableListOf<Pair<String, Purchase>>()
    }

    companion object {
        private val store = Store()

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)

        fun testAddSkuDetails(skuType: String, details: SkuDetails) {
            synchronized(store) { store.skuDetails.add(skuType to details) }
        }

        fun testRecordPurchase(skuType: String, purchase: Purchase) {
            synchronized(store) { store.purchases.add(skuType to purchase) }
        }

        fun testReset() {
            synchronized(store) {
                store.skuDetails.clear()
                store.purchases.clear()
            }
        }
    }
}

/** Play Billing's ktx form of acknowledgement. */
suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    acknowledge(params.purchaseToken)

class BillingResult(val responseCode: Int)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingServiceDisconnected()

    fun onBillingSetupFinished(billingResult: BillingResult)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}
