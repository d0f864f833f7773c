// Stand-in for Qonversion (purchase analytics, com.qonversion.android.sdk; no registry serves it):
// the analytics service is not rebuilt; a purchase handed to it is only written to the log.
package com.qonversion.android.sdk

import android.util.Log
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

class Qonversion private constructor() {

    fun purchase(details: SkuDetails, purchase: Purchase) {
        Log.d("Qonversion", "purchase ${purchase.sku} at ${details.price} ${details.priceCurrencyCode}")
    }

    companion object {
        private val instance = Qonversion()

        @JvmStatic
        fun getInstance(): Qonversion? = instance
    }
}
