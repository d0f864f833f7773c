/*
 * Turns a chart response into per-month dividend lists plus a whole-year list, keyed by month
 * index, and stores them in DataCache.dividendsData for the chosen portfolio with the given start
 * date. An earlier entry with the same portfolio id is replaced, and onComplete runs last.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import com.selnevio.app.extensions.getMonthIndex
import com.selnevio.app.utils.Settings

internal class RequestChartHandler(
    private val choosePortfolio: Int,
    private val startDate: Long,
    private val onComplete: () -> Unit
) : (ChartResponse?, Throwable?) -> Unit {

    override fun invoke(response: ChartResponse?, t: Throwable?) {
        // A null response returns early without calling onComplete, and the Throwable is never
        // read.
        val chartResponse = response ?: return

        var dividends = chartResponse.toDividends()
        var yearDividends = chartResponse.toYearDividends()

        // Zero-amount entries are dropped only when exactly 0.0, so tiny non-zero payouts stay.
        if (!Settings.isShowZeroPayouts) {
            yearDividends = yearDividends.filter { it.companyAmount != 0.0 }
            dividends = dividends.filter { it.companyAmount != 0.0 }
        }

        // Dividends of assets without a known type are skipped
        val receipts: MutableMap<Int, MutableList<Dividend>> = mutableMapOf()
        dividends.forEach {
            // The type is compared as text, so a missing asset and a null type both give "null"
            // and the dividend is skipped.
            if (DataCache.currentPortfolio.assets.find { a -> it.companyId == a.companyId }?.data?.type.toString() != "null") {
                if (!receipts.containsKey(it.date.getMonthIndex())) {
                    receipts[it.date.getMonthIndex()] = mutableListOf()
                }

                receipts[it.date.getMonthIndex()]?.add(it)
            }
        }

        // Key 13 holds the whole year's payouts
        receipts[13] = mutableListOf()
        yearDividends.forEach {
            if (DataCache.currentPortfolio.assets.find { a -> it.companyId == a.companyId }?.data?.type.toString() != "null") {
                receipts[13]?.add(it)
            }
        }

        // Only the first entry with this id is removed, whatever its start date.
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

        onComplete.invoke()
    }
}
