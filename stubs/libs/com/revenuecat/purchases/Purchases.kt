// Stand-in for RevenueCat (com.revenuecat.purchases). The served RevenueCat needs Play Billing
// 6+ classes in com.android.billingclient.api, where this build has the 3.x stand-in that the
// code is written for, so it cannot join the build. Plain stand-in: nothing is on sale, so the
// offerings are empty.
package com.revenuecat.purchases

import com.android.billingclient.api.SkuDetails

class Purchases private constructor() {

    companion object {
        @JvmStatic
        val sharedInstance = Purchases()
    }
}

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit = {}, onSuccess: (Offerings) -> Unit) {
    // onError is never called in this stub; RevenueCat calls it when fetching the offerings fails.
    onSuccess(Offerings(emptyMap()))
}

class PurchasesError(val message: String)

class Offerings(val all: Map<String, Offering>)

class Offering(val availablePackages: List<Package>)

class Package(val packageType: PackageType, val product: SkuDetails)

enum class PackageType { UNKNOWN, CUSTOM, LIFETIME, ANNUAL, SIX_MONTH, THREE_MONTH, TWO_MONTH, MONTHLY, WEEKLY }
