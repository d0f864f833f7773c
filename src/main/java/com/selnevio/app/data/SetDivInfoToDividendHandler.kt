/*
 * Builds the same month-keyed dividend map as other chart handlers, but keeps every dividend that
 * survives the zero-payout filter, with no asset-type check. The map replaces any
 * DataCache.dividendsData entry for the chosen portfolio id, whatever its start date, and
 * onComplete follows.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import com.selnevio.app.extensions.getMonthIndex
import com.selnevio.app.utils.Settings

internal class SetDivInfoToDividendHandler(
    private val choosePortfolio: Int,
    private val startDate: Long,
    private val onComplete: () -> Unit
) : (ChartResponse?, Throwable?) -> Unit {

    override fun invoke(response: ChartResponse?, t: Throwable?) {
        // A null response ends here, so onComplete is not called in that case.
        val chartResponse = response ?: return

        var dividends = chartResponse.toDividends()
        var yearDividends = chartResponse.toYearDividends()

        if (!Settings.isShowZeroPayouts) {
            yearDividends = yearDividends.filter { it.companyAmount != 0.0 }
            dividends = dividends.filter { it.companyAmount != 0.0 }
        }

        val receipts: MutableMap<Int, MutableList<Dividend>> = mutableMapOf()
        dividends.forEach {
            // A month's list is created on first use, so months without dividends have no key at
            // all.
            if (!receipts.containsKey(it.date.getMonthIndex())) {
                receipts[it.date.getMonthIndex()] = mutableListOf()
            }

            receipts[it.date.getMonthIndex()]?.add(it)
        }

        // Key 13 holds the whole year's payouts
        receipts[13] = mutableListOf()
        yearDividends.forEach {
            receipts[13]?.add(it)
        }

        DataCache.dividendsData.find { it.id == choosePortfolio }?.let {
            DataCache.dividendsData.remove(it)
        }

        DataCache.dividendsData.add(
            DividendsData(
                startDate,
                choosePortfolio,
                receipts
            )
        )

        onComplete()
    }
}
