/*
 * Retrofit callback that rebuilds dividend data for one portfolio and start date from a chart
 * response. Zero-amount payouts are dropped when Settings hides them. Dividends whose asset in the
 * current portfolio has a known type are grouped by month index, and the whole-year list goes
 * under key 13. The map replaces the DataCache.dividendsData entry with the same start date and
 * portfolio id, and onComplete follows; a failed call calls onError.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import com.selnevio.app.extensions.getMonthIndex
import com.selnevio.app.utils.Settings
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateItemFromChartCallback(
    private val onError: () -> Unit,
    private val startDate: Long,
    private val portfolioId: Int,
    private val onComplete: () -> Unit
) : Callback<ChartResponse> {

    override fun onResponse(call: Call<ChartResponse>, response: Response<ChartResponse>) {
        // A null body calls onError.
        response.body()?.let {
            var dividends = it.toDividends()
            var yearDividends = it.toYearDividends()

            if (!Settings.isShowZeroPayouts) {
                yearDividends = yearDividends.filter { e -> e.companyAmount != 0.0 }
                dividends = dividends.filter { e -> e.companyAmount != 0.0 }
            }

            // Dividends of assets without a known type are skipped
            val receipts: MutableMap<Int, MutableList<Dividend>> = mutableMapOf()
            dividends.forEach { dv ->
                val tp = DataCache.currentPortfolio.assets.find { dv.companyId == it.companyId }?.data?.type
                // Calling toString on a null type, or on a missing asset's type, gives "null", so
                // such dividends are left out.
                if (tp.toString() != "null") {

                    if (!receipts.containsKey(dv.date.getMonthIndex())) {
                        receipts[dv.date.getMonthIndex()] = mutableListOf()
                    }

                    receipts[dv.date.getMonthIndex()]?.add(dv)
                }
            }

            // Key 13 holds the whole year's payouts
            receipts[13] = mutableListOf()
            yearDividends.forEach { dv ->
                val tp = DataCache.currentPortfolio.assets.find { dv.companyId == it.companyId }?.data?.type
                // The same type test is applied to the whole-year list, so monthly and yearly
                // totals cover the same assets.
                if (tp.toString() != "null") {

                    val dvd = DataCache.currentPortfolio.assets.find { dv.companyId == it.companyId } ?: return
                    receipts[13]?.add(dv)
                }
            }

            // Both start date and portfolio id must match, so entries for other start dates of
            // this portfolio are kept.
            DataCache.dividendsData.find { it.startDate == startDate && it.id == portfolioId }?.let {
                DataCache.dividendsData.remove(it)
            }

            DataCache.dividendsData.add(
                DividendsData(
                    startDate,
                    portfolioId,
                    receipts
                )
            )

            onComplete.invoke()
        } ?: onError()
    }

    /**
     * A network or parsing failure reaches onError just as a null body does.
     */
    override fun onFailure(call: Call<ChartResponse>, t: Throwable) {
        onError()
    }
}
