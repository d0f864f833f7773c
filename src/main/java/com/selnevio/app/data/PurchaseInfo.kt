/*
 * Records one purchase: sku, nullable token, subscription type, Long date.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.Enums

data class PurchaseInfo(
    val sku: String,
    val token: String?,
    val type: Enums.TypeSubscription,
    val date: Long
)
