/*
 * Groups dividend lists by Int key, under an id and a Long start time.
 */
package com.selnevio.app.data

class DividendsData(
    val startDate: Long,
    val id: Int,
    var dividends: MutableMap<Int, out MutableList<Dividend>>
)
