/*
 * Pairs an asset with a changeable held amount and an optional price history.
 */
package com.selnevio.app.data

data class DashboardAsset(
    val asset: Asset,
    var amount: Double,
    val history: History? = null
)
