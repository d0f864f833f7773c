/*
 * Pairs a Long timestamp with a Double percent value.
 */
package com.selnevio.app.data

data class Percents(
    val timestamp: Long,
    val percent: Double
)
