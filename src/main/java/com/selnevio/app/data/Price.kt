/*
 * Holds quote values for one symbol; as a plain class, its equality is by reference.
 */
package com.selnevio.app.data

class Price(
    val buy: Double,
    val last: Double,
    val prices: Prices,
    val sell: Double,
    val symbol: String,
    val close: Double,
    val baseCurrency: String
)
