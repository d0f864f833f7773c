/*
 * Ties a symbol to a value and a list of Percents entries.
 */
package com.selnevio.app.data

data class Percent(val symbol: String,
                   val percents: List<Percents>,
                   val value: Double)
