/*
 * Checks how Web loads payouts into DataCache and how DataCache and Formatter then group, filter
 * and total them, with no screen involved. setUp starts the backend, loads the profile, takes the
 * current portfolio id and adds both holdings through Web. Each test must then request the chart
 * or asset payouts itself before reading the cache. Settings flags are flipped between reads to
 * show which lists and totals depend on them.
 */
package com.selnevio.app.core

import com.selnevio.app.Backend
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Company
import com.selnevio.app.data.CustomPayBody
import com.selnevio.app.data.History
import com.selnevio.app.data.HistoryReaction
import com.selnevio.app.data.PayoutBody
import com.selnevio.app.data.Yearly
import com.selnevio.app.extensions.getMonthIndex
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneOffset

/**
 * The dividend rules of cache/Web and cache/DataCache, against the stand-in backend: a portfolio
 * holding Northwind Energy (id 1, pays mid-March, -June, -September and -December) bought on 1 July
 * of last year, and Wisla Energia (id 5, one yearly payout) held since the year before.
 */
@RunWith(RobolectricTestRunner::class)
class DividendsTest {
    /**
     * Last year in UTC, so every payout of the year lies in the past. start and end bound that
     * whole year, end being its last millisecond.
     */
    private val year = LocalDate.now(ZoneOffset.UTC).year - 1
    private val start = ms(year, 1, 1)
    private val end = ms(year + 1, 1, 1) - 1
    private var pid = 0

    /**
     * Midnight UTC of the given day, matching the UTC year bounds.
     */
    private fun ms(y: Int, m: Int, d: Int) = LocalDate.of(y, m, d).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    /**
     * A Company parsed from JSON with only its id set.
     */
    private fun company(id: Int) = Gson().fromJson("{\"id\":$id}", Company::class.java)

    @Before
    fun setUp() {
        Backend.begin()
        // Zero payouts stay listed unless a test turns this off.
        Settings.isShowZeroPayouts = true
        runBlocking {
            Web.requestProfile()
            pid = DataCache.currentPortfolioId
            // Company 1: 10 shares bought on 1 July; company 5: 4 shares held since 1 January of
            // the year before.
            Web.addItem(company(1), null, 10f, pid, null, true, ms(year, 7, 1), null)
            Web.addItem(company(5), null, 4f, pid, null, true, ms(year - 1, 1, 1), null)
        }
    }

    @Test
    fun chartGroupsPayoutsByMonthWithYearlyOnesUnder13AndDropsZeroPayoutsWhenAsked() {
        runBlocking { Web.requestChart(pid, start, end) }
        var data = DataCache.getDividendsData(pid, start)
        // Months key the map from 1 to 12, and key 13 gathers the yearly payouts.
        assertEquals(mapOf(3 to 1, 6 to 1, 9 to 1, 12 to 1, 13 to 1), data.mapValues { it.value.size })
        assertEquals(listOf(5), data[13]!!.map { it.companyId })
        // bought after the March and June record dates: those payouts are for no shares
        assertEquals(listOf(0.0, 0.0, 6.5, 6.5), listOf(3, 6, 9, 12).map { data[it]!!.single().companyAmount })

        Settings.isShowZeroPayouts = false
        runBlocking { Web.requestChart(pid, start, end) }
        data = DataCache.getDividendsData(pid, start)
        // With zero payouts hidden, March and June drop out entirely; the keys keep ascending
        // order.
        assertEquals(listOf(9, 12, 13), data.keys.toList())
        // the new period replaced the portfolio's cached one
        assertEquals(1, DataCache.dividendsData.count { it.id == pid })
    }

    @Test
    fun chartListTakesACompanyOnceAndTheFilterListOnlyWhatIsShown() {
        runBlocking {
            // A custom 1.5 PLN payout for company 5, paid at noon UTC on 10 February, with no
            // cut-off date.
            Web.addCustomPay(pid, 5, CustomPayBody(listOf(PayoutBody(null, ms(year, 2, 10) + 43200000, 1.5, "PLN"))))
            Web.requestChart(pid, start, end)
        }
        val all = DataCache.getAllDividendsAsList(start)
        // The full list keeps both of company 5's entries, the yearly one and the custom one.
        assertEquals(listOf(5, 5), all.filter { it.companyId == 5 }.map { it.companyId })
        // Wisla has a yearly entry, so its custom February payout is left out of the chart
        val chart = DataCache.getDividendsForChartAsList(start)
        assertEquals(all.filterNot { it.isCustom }.toSet(), chart.toSet())
        // custom payouts count in the total only when the user asks for them
        Settings.isCalculateCustomPay = false
        val withoutCustom = Formatter.getTotalForDividends(all)
        Settings.isCalculateCustomPay = true
        // Switching custom payouts back on adds exactly the custom 1.5 to the total.
        assertEquals(1.5, Formatter.getTotalForDividends(all) - withoutCustom, 1e-9)

        val september = all.first { it.companyId == 1 && it.date.getMonthIndex() == 9 }
        // Hiding September's payout and saving it removes only that one entry from the filtered
        // list.
        september.showInChart = false
        runBlocking { Web.setDivInfoToDividend(pid, september, start, end) }
        val shown = DataCache.getFilterDividendsAsList(start)
        assertEquals(all.size - 1, shown.size)
        assertTrue(shown.none { it.companyId == 1 && it.date.getMonthIndex() == 9 })
    }

    @Test
    fun assetPayoutsAreGroupedByYearAndCustomOnesGoBackPerShare() {
        runBlocking {
            // Asks for company 1's payouts over last year and the year before.
            Web.getDivForAsset(Yearly(arrayListOf(1), arrayListOf(year - 1, year)))
        }
        // Four quarterly payouts in each year, keyed by year.
        assertEquals(mapOf(year - 1 to 4, year to 4), DataCache.getDividendsDataForAsset(1).mapValues { it.value.size })

        val payDate = ms(year, 2, 10) + 43200000
        runBlocking {
            Web.addCustomPay(pid, 5, CustomPayBody(listOf(PayoutBody(null, payDate, 1.5, "PLN"))))
            Web.getDivForAsset(Yearly(arrayListOf(5), arrayListOf(year)))
        }
        // The custom payout comes back from the asset request exactly as it was sent.
        assertEquals(listOf(PayoutBody(null, payDate, 1.5, "PLN")), DataCache.getAllCustomPayouts(5))
    }

    @Test
    fun zeroHoldingsAndReactionsFilterThePortfolio() {
        // Selling company 5's 4 shares on 5 March leaves none, and the sale carries a like
        // reaction.
        val sold = History(null, 4f, "PLN", 50.0, Enums.TransactionType.SELL, Instant.ofEpochMilli(ms(year, 3, 5) + 43200000),
            null, fees = null, reaction = HistoryReaction.LIKE)
        runBlocking { Web.addHistory(sold, 5) }

        Settings.isShowZeroAssets = false
        // Only company 1 remains while zero holdings are hidden.
        assertEquals(listOf(1), DataCache.currentPortfolioAsList.map { it.companyId })
        Settings.isShowZeroAssets = true
        assertEquals(setOf(1, 5), DataCache.currentPortfolioAsList.map { it.companyId }.toSet())

        // months are zero-based here
        assertEquals(listOf(4f), DataCache.getHistoryWithReactionListByDate(2, year).map { it.count })
        // April (index 3) has no history with a reaction.
        assertTrue(DataCache.getHistoryWithReactionListByDate(3, year).isEmpty())
        assertEquals(1, DataCache.getHistoriesByReaction(HistoryReaction.LIKE).size)
    }
}
