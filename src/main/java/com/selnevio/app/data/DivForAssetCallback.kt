/*
 * Groups an asset's dividends by year and caches them as the only dividends entry.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.Formatter

internal class DivForAssetCallback(
    private val yearly: Yearly,
    private val onComplete: () -> Unit,
) : (ChartResponse?, Throwable?) -> Unit {
    override fun invoke(chartResponse: ChartResponse?, err: Throwable?) {
        err?.printStackTrace()
        chartResponse?.let {
            val newDivs = it.toDividends()
            // Dividends dated 2021, 2021 and 2022 yield key 2021 with two items and key 2022 with
            // one, each list kept in arrival order.
            val divs = mutableMapOf<Int, MutableList<Dividend>>()
            newDivs.forEach { dividend ->
                if (!divs.containsKey(Formatter.getYear(dividend.date))) {
                    divs[Formatter.getYear(dividend.date)] = ArrayList()
                }
                divs[Formatter.getYear(dividend.date)]?.add(dividend)
            }
            // Cleared first so the cache holds just this asset's data.
            DataCache.dividendsDataForAssets.clear()
            // yearly.assets must be non-empty, or first() throws NoSuchElementException.
            DataCache.dividendsDataForAssets.add(DividendsData(DataCache.startDate, yearly.assets.first(), divs))
            onComplete()
        }
    }
}
