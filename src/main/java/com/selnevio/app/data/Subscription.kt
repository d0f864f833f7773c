/*
 * Holds a subscription's active state, premium type and product id, all read-only.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.Enums

data class Subscription(
    val active: Boolean,
    val type: Enums.PremiumType,
    val productId: String
)
