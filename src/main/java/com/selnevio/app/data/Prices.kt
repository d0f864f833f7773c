/*
 * Mutable amounts in three currencies, so any holder sharing an instance sees in-place changes.
 */
package com.selnevio.app.data

data class Prices(
    var USD: Double,
    var RUB: Double,
    var GBP: Double
)
