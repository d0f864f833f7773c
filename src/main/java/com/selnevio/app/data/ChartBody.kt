/*
 * Chart request body holding the assets and a start and end time in epoch milliseconds.
 */
package com.selnevio.app.data

data class ChartBody(
    val assets: List<Asset>,
    // 2020-01-01T00:00:00Z
    val startDate: Long = 1577836800000L,
    // 2021-01-01T00:00:00Z
    val endDate: Long = 1609459200000L,
)
