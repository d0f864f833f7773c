/*
 * Keeps a process-wide map from package type name to product SKUs. The Purchases extension
 * property exposes the map, and updateSubscriptionIds fills it from the offerings of the shared
 * Purchases instance. Its error callback is empty, so a failed fetch leaves the map unchanged.
 */
package com.selnevio.app.extensions

import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith

/**
 * Holds product SKUs grouped by package type name. It is filled only by updateSubscriptionIds and
 * is never cleared.
 */
private val subscriptionIds = mutableMapOf<String, ArrayList<String>>()

val Purchases.subscriptionIds
    get() = com.selnevio.app.extensions.subscriptionIds

fun Purchases.updateSubscriptionIds() = Purchases.sharedInstance.getOfferingsWith({ }) { offerings ->
    offerings.all.values.forEach { offering ->
        offering.availablePackages.forEach { p ->
            if (subscriptionIds[p.packageType.toString()] == null) {
                subscriptionIds[p.packageType.toString()] = arrayListOf()
            }
            // The contains check stores each SKU only once per type, so one SKU under the same
            // package type in two offerings appears once.
            subscriptionIds[p.packageType.toString()]?.let { ids ->
                if (!ids.contains(p.product.sku)) {
                    subscriptionIds[p.packageType.toString()]?.add(p.product.sku)
                }
            }
        }
    }
}
