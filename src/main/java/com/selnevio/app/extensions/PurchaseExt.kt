/*
 * Collects product SKUs from RevenueCat offerings into a module-level map keyed by package type.
 * updateSubscriptions fills it asynchronously, and getSubscriptionIds returns that same map, which
 * stays empty until the offerings callback has run.
 */
package com.selnevio.app.extensions

import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith

private val subscriptionIds = mutableMapOf<String, ArrayList<String>>()

fun Purchases.getSubscriptionIds(): Map<String, ArrayList<String>> = subscriptionIds

fun Purchases.updateSubscriptions() {
    // The error callback does nothing, so a failed fetch leaves the map unchanged.
    Purchases.sharedInstance.getOfferingsWith({ error ->
    }, { offerings ->
        offerings.all.forEach { offering ->
            offering.value.availablePackages.forEach { pack ->
                if (subscriptionIds[pack.packageType.toString()] == null) {
                    subscriptionIds[pack.packageType.toString()] = ArrayList()
                }

                // A SKU is added only if absent, so repeated refreshes keep each list free of
                // duplicates.
                if (subscriptionIds[pack.packageType.toString()]
                        ?.contains(pack.product.sku) != true) {

                    subscriptionIds[pack.packageType.toString()]
                        ?.add(pack.product.sku)
                }
            }
        }
    })
}
