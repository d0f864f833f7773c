/*
 * Draws a bar chart of the current portfolio's running invested amount for each month, and fills
 * text views with totals for buys, sells, dividends, coupons, profit and fees. When the view is
 * created, all transactions of the cached portfolio's assets are gathered and sorted by time. If
 * there are none, the chart is hidden. Otherwise the date range is worked out, setDate fills the
 * parallel label and amount lists, and initChart draws them. Then a background coroutine calls
 * Web.requestChart and, once it returns, writes the totals on the main thread, sending any
 * coroutine error to the host AnalyticActivity's error snackbar.
 */
package com.selnevio.app.fragments.analytic

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.activities.AnalyticActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import com.selnevio.app.data.AssetType
import com.selnevio.app.data.Dividend
import com.selnevio.app.data.History
import com.selnevio.app.data.fee
import com.selnevio.app.extensions.companyCurrencyPrice
import com.selnevio.app.extensions.invisible
import com.selnevio.app.fragments.main.ChartsFragment
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Calendar
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class BarChartFragment : Fragment(R.layout.fragment_bar_chart) {

    /**
     * Epoch-millisecond bounds set in onViewCreated; startDate also limits which dividends and
     * coupons are summed.
     */
    private var startDate: Long = 0
    private var endDate: Long = 0
    private lateinit var viewLayout: View
    var currentTypeData: String = ""
    var companyId: String = ""
    val typedValue = TypedValue()
    /**
     * amounts and date are parallel lists with one entry per charted month; initChart reads
     * amounts[i] for each date index, so they must stay the same size.
     */
    private val amounts = arrayListOf<Float>()
    private val date = arrayListOf<String>()
    /**
     * Switches to the main dispatcher to touch the UI, returns if the fragment is detached, and
     * casts the host, so the host must be an AnalyticActivity.
     */
    val handlerCoroutine: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            CoroutineScope(Dispatchers.Main).launch {
                if (activity == null) return@launch
                (activity as AnalyticActivity).onErrorSnack()
            }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLayout = view
        // getAllHistory rebuilds and re-sorts the list on each call.
        if (getAllHistory().isEmpty()) {
            view.findViewById<BarChart>(R.id.bar_chart).invisible()
        } else {
            // The range runs from 1 January of the earliest transaction's year to 1 January after
            // the current year; for a first trade in 2021 and a current year of 2024, that is
            // 01/01/2021 to 01/01/2025.
            startDate = CalendarUtils.getTimestamp("01/01/${getYear(getAllHistory().first().time.toEpochMilli())}")
            endDate = CalendarUtils.getTimestamp("01/01/${CalendarUtils.currentYear + 1}")
            setDate()
            initChart()
            CoroutineScope(Job() + handlerCoroutine).launch {
                // endDate - 1 stops the request one millisecond before the next year begins.
                Web.requestChart(DataCache.currentPortfolioId, startDate, endDate - 1)
                // Runs as a child of the request coroutine, so the text views are set only after
                // requestChart returns without throwing.
                launch(Dispatchers.Main) {
                    view.findViewById<TextView>(R.id.buy).text = Formatter.currentAmount(getBuyTotal(), 2)
                    view.findViewById<TextView>(R.id.sell).text = Formatter.currentAmount(getSellTotal(), 2)
                    view.findViewById<TextView>(R.id.dividends).text = Formatter.currentAmount(getDividendsTotal(), 2)
                    view.findViewById<TextView>(R.id.coupons).text = Formatter.currentAmount(getCouponsTotal(), 2)
                    view.findViewById<TextView>(R.id.profit).text = Formatter.currentAmount(getProfit(), 2)
                    view.findViewById<TextView>(R.id.fee).text = Formatter.currentAmount(getFee(), 2)
                }
            }
        }
    }

    // Running invested amount per month, from the first transaction up to the current month
    private fun setDate() {
        // Carried across all months, so each bar shows the cumulative total, not that month's
        // activity.
        var runningTotal = 0.0
        val startYear = getYear(getAllHistory().first().time.toEpochMilli())
        val currentMonth = getMonth(CalendarUtils.currentTimeInMillis)
        val startMonth = getMonth(getAllHistory().first().time.toEpochMilli())
        val transactions = getAllHistory()
        date.clear()
        amounts.clear()
        for (year in startYear..CalendarUtils.currentYear) {
            for (month in 0..11) {
                // Both break and continue skip the amounts.add below, so date and amounts grow
                // together. Example: first trade in March 2023 and now February 2024 gives March
                // to December 2023 (all blank labels, since January 2023 is skipped) plus "2024"
                // and " " for 2024, making 12 bars.
                when {
                    year == CalendarUtils.currentYear && currentMonth < month -> break
                    year == startYear && startMonth > month -> continue
                    month == 0 -> {
                        date.add("$year")
                    }
                    else -> {
                        date.add(" ")
                    }
                }
                // Every transaction is scanned for every month, so the cost grows with months
                // times transactions.
                for (transaction in transactions) {
                    if (month == getMonth(transaction.time.toEpochMilli()) && year == getYear(transaction.time.toEpochMilli())) {
                        // A transaction with no price in the user's currency adds nothing.
                        var price = transaction.prices?.get(Settings.getUserCurrency()) ?: 0.0
                        when (transaction.side) {
                            // Sides other than BUY and SELL do not change the total.
                            Enums.TransactionType.BUY -> runningTotal += price * transaction.count
                            Enums.TransactionType.SELL -> runningTotal -= price * transaction.count
                        }
                    }
                }
                amounts.add(runningTotal.toFloat())
            }
        }
    }

    private fun getProfit(): Double {
        // Example: buys 1000, sells 300, dividends 50, coupons 20 and current holdings 900 give
        // 300 + 50 + 900 + 20 - 1000 = 270.
        return getSellTotal() + getDividendsTotal() + getPortfolioTotal() + getCouponsTotal() - getBuyTotal()
    }

    private fun getPortfolioTotal(): Double {
        return DataCache.currentPortfolio.assets.map {
            // Each holding is valued at the company's current price in the user's currency times
            // the held count.
            it.data.companyCurrencyPrice(Settings.getUserCurrency()) * it.count
        }.sum()
    }

    private fun getFee(): Double {
        return DataCache.currentPortfolio.assets.map {
            it.transactionData
        }.sumByDouble { transactions ->
            var sum = 0.0
            // Assets whose transactionData is null add 0.
            transactions?.forEach {
                sum += it.fee(Settings.getUserCurrency())
            }
            sum
        }
    }

    private fun getDividendsTotal(): Double {
        return Formatter.getTotalForDividends(arrayListOf<Dividend>().apply {
            addAll(DataCache.getFilterDividendsAsList(startDate).filter {
                // A dividend whose company is not found gives a null type, which is not BOND, so
                // it is counted here and not as a coupon.
                DataCache.getCompanyById(it.companyId)?.type != AssetType.BOND
            })
        })
    }

    private fun getCouponsTotal(): Double {
        return Formatter.getTotalForDividends(arrayListOf<Dividend>().apply {
            addAll(DataCache.getFilterDividendsAsList(startDate).filter {
                DataCache.getCompanyById(it.companyId)?.type == AssetType.BOND
            })
        })
    }

    /**
     * Unlike dividends, buy and sell totals cover every transaction, whatever its date.
     */
    private fun getBuyTotal(): Double {
        var total = 0.0
        val assets = DataCache.currentPortfolio.assets
        for (asset in assets) {
            val transactions = asset.transactionData
            transactions?.let { trans ->
                trans.forEach { transaction ->
                    if (transaction.side == Enums.TransactionType.BUY) {
                        val price = transaction.prices?.get(Settings.getUserCurrency()) ?: 0.0
                        total += transaction.count * price
                    }
                }
            }
        }
        return total
    }

    private fun getSellTotal(): Double {
        var total = 0.0
        val assets = DataCache.currentPortfolio.assets
        for (asset in assets) {
            val transactions = asset.transactionData
            transactions?.let { trans ->
                trans.forEach { transaction ->
                    if (transaction.side == Enums.TransactionType.SELL) {
                        val price = transaction.prices?.get(Settings.getUserCurrency()) ?: 0.0
                        total += transaction.count * price
                    }
                }
            }
        }
        return total
    }

    private fun getAllHistory(): List<History> {
        val newHistory = arrayListOf<History>()
        DataCache.currentPortfolio.assets.forEach { asset ->
            asset.transactionData?.forEach {
                newHistory.add(it)
            }
        }
        // Sorted oldest first, which setDate and onViewCreated rely on when they call first().
        return newHistory.sortedBy { it.time }
    }

    private fun getYear(time: Long): Int {
        val c = CalendarUtils.calendar
        // Sets the time on the shared CalendarUtils.calendar and reads the field right away.
        c.timeInMillis = time
        return c.get(Calendar.YEAR)
    }

    private fun getMonth(time: Long): Int {
        val c = CalendarUtils.calendar
        c.timeInMillis = time
        // Calendar.MONTH is zero-based, 0 being January, which matches the 0..11 loop in setDate.
        return c.get(Calendar.MONTH)
    }

    private fun initChart() {
        viewLayout.let { view ->
            val barChart = view.findViewById<BarChart>(R.id.bar_chart)
            // Drops any earlier data before the chart is set up again.
            barChart.clear()
            (barChart.context ?: SelneVioApp.instance).theme.resolveAttribute(
                android.R.attr.textColorPrimary,
                typedValue,
                true
            )
            barChart.description.isEnabled = false
            barChart.xAxis.position = XAxis.XAxisPosition.BOTTOM
            // One x-axis label per month bar.
            barChart.xAxis.setLabelCount(date.size)
            barChart.xAxis.setDrawGridLines(false)
            barChart.axisLeft.setDrawGridLines(false)
            barChart.setTouchEnabled(false)
            barChart.legend.isEnabled = false
            // typedValue.data holds the theme's primary text colour resolved just above.
            barChart.xAxis.textColor = typedValue.data
            barChart.axisLeft.isEnabled = false
            barChart.axisRight.textColor = typedValue.data
            barChart.axisLeft.axisMinimum = 0f
            barChart.axisRight.axisMinimum = 0f
            // Maps each bar's x index to its entry in date, so bar i shows date[i].
            barChart.xAxis.valueFormatter = IndexAxisValueFormatter(date)
            barChart.axisRight.valueFormatter = ChartsFragment.AmountFormatter()
            val barEntries = arrayListOf<BarEntry>()
            for (i in date.indices) {
                // The x value is the list index, which ties each bar to its label.
                barEntries.add(BarEntry(i.toFloat(), amounts[i]))
            }
            val dataSet = BarDataSet(barEntries, "")
            dataSet.setDrawValues(false)
            // Falls back to white when the fragment has no activity.
            dataSet.color = activity?.resources?.getColor(R.color.colorPrimary) ?: Color.WHITE
            val data = BarData().apply { addDataSet(dataSet) }
            // With fewer than five bars, a width of 0.2 keeps the few bars narrow.
            if (date.size < 5) {
                data.barWidth = 0.2f
            }
            barChart.data = data
            // Adds half a bar width of padding at the x-axis ends so the first and last bars are
            // not clipped.
            barChart.setFitBars(true)
        }
    }
}
