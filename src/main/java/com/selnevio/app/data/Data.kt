/*
 * Immutable record of one instrument: identifiers, market, type, yield, per-currency prices and
 * the quantity increment.
 */
package com.selnevio.app.data

data class Data(
    val baseCurrency: String,
    val code: String,
    val companyCode: String,
    val hasFutureDividends: Boolean,
    val id: Int,
    val market: String,
    val name: String,
    val prices: Prices,
    val quantityIncrement: Int,
    val type: String,
    val yield: Double
)
