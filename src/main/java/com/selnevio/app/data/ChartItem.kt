/*
 * One chart point: an amount for a stock id at a timestamp.
 */
package com.selnevio.app.data

data class ChartItem(
    val stockId: Int,
    val timestamp: Long,
    val amount: Double
)
