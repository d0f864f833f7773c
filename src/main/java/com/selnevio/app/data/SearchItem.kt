/*
 * Immutable search result; it mirrors Data but has matDate and nominal instead of baseCurrency and
 * quantityIncrement.
 */
package com.selnevio.app.data

data class SearchItem(
    val code: String,
    val companyCode: String,
    val hasFutureDividends: Boolean,
    val id: Int,
    val market: String,
    val matDate: String,
    val name: String,
    val nominal: Int,
    val prices: Prices,
    val type: String,
    val yield: Double
)
