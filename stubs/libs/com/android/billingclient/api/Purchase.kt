// Stand-in for Google Play Billing 3.x's Purchase, SkuDetails and request parameters (see
// BillingClient.kt). Tests build Purchase and SkuDetails for the store's test hooks.
package com.android.billingclient.api

/**
 * Built here straight from its fields; Play Billing builds a Purchase from the purchase JSON and
 * its signature.
 */
class Purchase(
    val sku: String,
    val purchaseToken: String,
    val purchaseTime: Long,
    val purchaseState: Int = PurchaseState.PURCHASED
) {
    @Volatile
    var isAcknowledged = false
        internal set

    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult(val purchasesList: List<Purchase>?)
}

/**
 * Play Billing builds SkuDetails from the product's JSON text instead.
 */
class SkuDetails(val sku: String, val price: String, val priceAmountMicros: Long, val priceCurrencyCode: String)

class SkuDetailsParams private constructor(val type: String, val skusList: List<String>) {

    class Builder internal constructor() {
        private var type = ""
        private var skus: List<String> = emptyList()

        fun setSkusList(skus: List<String>): Builder {
            this.skus = skus
            return this
        }

        fun setType(type: String): Builder {
            this.type = type
            return this
        }

        fun build() = SkuDetailsParams(type, skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(details: SkuDetails): Builder {
            skuDetails = details
            return this
        }

        fun build() = BillingFlowParams(skuDetails!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {

    class Builder internal constructor() {
        private var purchaseToken = ""

        fun setPurchaseToken(token: String): Builder {
            purchaseToken = token
            return this
        }

        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
