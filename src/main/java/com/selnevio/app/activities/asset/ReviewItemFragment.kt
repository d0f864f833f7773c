/*
 * Shows one asset's payouts as a yearly line chart, a per-payout bar chart and a list fed by
 * reviewAdapter, with the asset taken from the host AssetActivity. onViewCreated wires the list,
 * the add button and two tabs that switch between the charts. The charts are drawn only in the
 * ShareActions.getBitmap callback, once colorCompany has been chosen. Edits made in
 * AddCustomPayoutDialog become a complete list of custom payouts, which sendPayoutsList posts
 * before refetching dividends and redrawing on the main thread. colorCompany, typedValue, titles
 * and isDraw are shared fields that setDividends, getData, getValuesForMonthGraph and initBarGraph
 * all read or write.
 */
package com.selnevio.app.activities.asset

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.adapters.CutoffAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.data.AssetType
import com.selnevio.app.data.Company
import com.selnevio.app.data.CustomPayBody
import com.selnevio.app.data.Dividend
import com.selnevio.app.data.PayoutBody
import com.selnevio.app.data.Yearly
import com.selnevio.app.extensions.getCurrency
import com.selnevio.app.extensions.getMonthIndex
import com.selnevio.app.extensions.initMonthDivGraph
import com.selnevio.app.extensions.initYearDivGraph
import com.selnevio.app.fragments.AddCustomPayoutDialog
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.DrawableUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.ShareActions
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IFillFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Every cast of activity assumes the host is an AssetActivity, so the fragment is only usable
 * inside one.
 */
class ReviewItemFragment : Fragment(R.layout.fragment_review_item) {

    private lateinit var viewLayout: View

    lateinit var company: Company
    /**
     * Fixed when the fragment is created; it splits past from forecast points and sets the
     * four-year refetch window.
     */
    val THIS_YEAR = CalendarUtils.currentYear

    /**
     * Stays red until the bitmap callback replaces it, and getData and initBarGraph read it, so
     * they must run after that callback.
     */
    var colorCompany = Color.RED
    /**
     * Holds textColorPrimary from the activity theme; its data field is used as the text colour
     * for the axes and tabs.
     */
    val typedValue = TypedValue()
    /**
     * Makes the bar chart's Y animation play only on the first call to initBarGraph.
     */
    var isDraw = false

    /**
     * Bar chart labels, one per bar and in bar order; getValuesForMonthGraph clears and refills
     * them.
     */
    val titles = arrayListOf<String>()

    private val reviewAdapter = CutoffAdapter()

    /**
     * Passing the CoroutineExceptionHandler key puts this element in the handler slot of the
     * context, so a failure in sendPayoutsList ends in the connection snack.
     */
    val handler: CoroutineExceptionHandler = ReviewItemExceptionHandler(CoroutineExceptionHandler, this)


    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        // Without asset data nothing below runs, so no list, tabs or charts are set up.
        if ((activity as AssetActivity).assetData == null)
            return
        company = (activity as AssetActivity).assetData!!

        viewLayout = v

        requireView().findViewById<RecyclerView>(R.id.asset_payouts).layoutManager =
            LinearLayoutManager(SelneVioApp.getInstance())

        requireView().findViewById<RecyclerView>(R.id.asset_payouts).adapter = reviewAdapter

        // Adding is hidden for total or broker portfolios, and the row click handler below repeats
        // the same check.
        requireView().findViewById<LinearLayout>(R.id.add_pay).visibility =
            if (DataCache.getCurrentPortfolio().isTotalOrBroker()) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.add_pay).setOnClickListener {
            openAddPayDialog()
        }

        // A row click opens the dialog prefilled from that payout; the dividend's isCustom flag is
        // passed on to the dialog.
        reviewAdapter.onClickListener = { payoutBody, dividend ->
            if (!DataCache.getCurrentPortfolio().isTotalOrBroker())
                openAddPayDialog(payoutBody, dividend.isCustom)
        }



        // The chart stays hidden behind the spinner until setDividends finds data and swaps them.
        requireView().findViewById<LineChart>(R.id.div_graph).clear()
        requireView().findViewById<LineChart>(R.id.div_graph).visibility = View.INVISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        // The when is an expression, so it must cover every AssetType; currency assets get an
        // empty title.
        requireView().findViewById<TextView>(R.id.graph_title).text = when (company.type) {
            AssetType.STOCK -> {
                v.resources.getString(R.string.title_dividends)
            }
            AssetType.BOND -> {
                v.resources.getString(R.string.title_coupons)
            }
            AssetType.ETF -> {
                v.resources.getString(R.string.title_dividends)
            }
            AssetType.CURRENCY -> {
                ""
            }
            AssetType.CUSTOM -> {
                v.resources.getString(R.string.title_dividends)
            }
        }

        // A non-null bitmap gives the graphs their colour; both graphs are set either way, with
        // the default colour when there is no bitmap.
        ShareActions.getBitmap(Formatter.companyCode(company.id)) {
            // Color.TRANSPARENT (0) is above -1000000, so a palette with no dominant swatch ends
            // as -1000000; a match with the default icon code is replaced by the fixed value first
            // and is then clamped the same way.
            it?.also { bmp ->
                colorCompany = Palette.from(bmp).generate().getDominantColor(Color.TRANSPARENT)
                if (colorCompany == DrawableUtils.defIconCode)
                    colorCompany = -13592568
                if (colorCompany > -1000000)
                    colorCompany = -1000000
            }
            // setDividends runs first because it resolves typedValue itself, and initBarGraph
            // needs that for its axis colours.
            setDividends()
            initBarGraph(getValuesForMonthGraph())
        }
        (activity as AssetActivity).theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true)
        // The by-year tab sits at position 0 and the by-month tab at position 1; the selection
        // listener relies on these positions.
        requireView().findViewById<TabLayout>(R.id.type_of_graph_tl).apply {
            newTab().setText(R.string.by_year).apply {
                addTab(this)
            }
            newTab().setText(R.string.by_month).apply {
                addTab(this)
            }
        }.also {
            // Each tab gets its own TextView so the text size and theme colour can be set. A
            // missing tab returns from onViewCreated, which also skips attaching the listener.
            for (i in 0 until requireView().findViewById<TabLayout>(R.id.type_of_graph_tl).tabCount) {
                val tab = requireView().findViewById<TabLayout>(R.id.type_of_graph_tl)
                    ?.getTabAt(i) ?: return
                TextView(SelneVioApp.getInstance()).also { tabView ->
                    // the layout params exist only once the view is attached to the tab
                    tab.customView = tabView
                    tabView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    tabView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    tabView.text = tab.text
                    tabView.textSize = 14f
                    tabView.setTextColor(typedValue.data)
                }
            }
            requireView().findViewById<TabLayout>(R.id.type_of_graph_tl)
                .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    // Only one chart is shown at a time; the other is set to GONE.
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        requireView().findViewById<LineChart>(R.id.div_graph).visibility =
                            if (tab?.position == 0) View.VISIBLE else View.GONE
                        requireView().findViewById<BarChart>(R.id.bar_chart).visibility =
                            if (tab?.position == 1) View.VISIBLE else View.GONE
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {}
                    override fun onTabReselected(tab: TabLayout.Tab?) {}

                })
        }
    }

    /**
     * The defaults mean a new payout. With a payoutBody, the dialog fields are prefilled and the
     * update and remove callbacks act on that entry.
     */
    private fun openAddPayDialog(payoutBody: PayoutBody? = null, isCustom: Boolean = false) {
        val newFragment = AddCustomPayoutDialog(activity as AssetActivity).also {
            it.currency = company.getCurrency()
            it.payDate = payoutBody?.paymentDate
            it.cutOffDate = payoutBody?.buyBeforeDate
            it.amount = payoutBody?.amount
            it.isCustom = isCustom
            // The new payout goes first, followed by every cached custom payout, and the whole
            // list is sent.
            it.onAdd = { amount, paymentDate, buyBeforeDate ->
                arrayListOf(
                    PayoutBody(
                        buyBeforeDate = buyBeforeDate,
                        paymentDate = paymentDate,
                        amount = amount,
                        companyCurrency = company.getCurrency()
                    )
                ).also { pays ->
                    pays.addAll(DataCache.getAllCustomPayouts(company.id))
                }.also { payouts ->
                    sendPayoutsList(payouts)
                }
                it.dismiss()
            }
            // The cached list is cast to ArrayList. remove matches by equality and removes nothing
            // when payoutBody is null or absent; the edited payout is then appended.
            it.onUpdate = { aAmount, paymentDate, buyBeforeDate ->
                (DataCache.getAllCustomPayouts(company.id) as ArrayList<PayoutBody>).also { pays ->
                    pays.remove(payoutBody)
                    pays.add(
                        PayoutBody(
                            buyBeforeDate = buyBeforeDate,
                            paymentDate = paymentDate,
                            amount = aAmount,
                            companyCurrency = company.getCurrency()
                        )
                    )
                }.also { newList ->
                    sendPayoutsList(newList)
                }
            }
            // The cached payouts are copied into a fresh list before the old entry is removed, so
            // the list returned by DataCache is left as it is.
            it.onRemove = {
                ArrayList<PayoutBody>().also { newList ->
                    DataCache.getAllCustomPayouts(company.id).also { pays ->
                        newList.addAll(pays)
                    }
                    newList.remove(payoutBody)
                }.also { finalList ->
                    sendPayoutsList(finalList)
                }
            }
        }
        newFragment.show((activity as AssetActivity).supportFragmentManager, "new_dialog")

    }

    /**
     * The server gets the whole custom payout list, so callers must include every payout to keep.
     * Dividends are then refetched for four years, from two before THIS_YEAR to one after it, and
     * the charts are redrawn.
     */
    private fun sendPayoutsList(payoutsList: ArrayList<PayoutBody>) {
        // A new Job is made on each call, so these coroutines are not cancelled with the fragment.
        // If either Web call throws, handler shows the snack and the redraw is skipped.
        CoroutineScope(Job() + handler).launch {
            Web.addCustomPay(DataCache.getCurrentPortfolioId(), company.id,
                CustomPayBody(payoutsList))
            Web.getDivForAsset(
                Yearly(
                    arrayListOf(
                        company.id
                    ),
                    arrayListOf(THIS_YEAR - 2, THIS_YEAR - 1, THIS_YEAR, THIS_YEAR + 1)
                )
            )
            // View work must happen on Main; this child starts only after both Web calls have
            // returned.
            launch(Dispatchers.Main) {
                setDividends()
                initBarGraph(getValuesForMonthGraph())
            }
        }
    }

    /**
     * The adapter is refreshed even when there is no chart data; with a null or empty map the
     * whole chart layout is hidden.
     */
    fun setDividends() {
        val map = DataCache.getDividendsDataForAsset(company.id)
        requireView().findViewById<FrameLayout>(R.id.chart_layout).visibility =
                if (map != null && map.isNotEmpty()) View.VISIBLE else View.GONE
        (activity as AssetActivity).theme.resolveAttribute(android.R.attr.textColorPrimary,
            typedValue,
            true)

        reviewAdapter.setData(DataCache.getDividendsDataForAssetInList(company.id), company)
        if (map == null || map.isEmpty()) return

        val entries1: ArrayList<Entry> = ArrayList()
        val entries2: ArrayList<Entry> = ArrayList()

        val dataSets = ArrayList<ILineDataSet>()
        // Each year's payouts are converted to the company currency and summed into one point. The
        // current year is added to both sets, so the solid and dashed lines meet. For example, the
        // years before, at and after THIS_YEAR give entries1 = [before, this] and entries2 =
        // [this, after], in the map's key order.
        for (year in map.keys) {
            var amount = 0.0
            val yearPayouts = map[year]

            if (yearPayouts != null) {
                for (month in yearPayouts) {
                    amount += month.getCompanyAmount(company.getCurrency())
                }
            }

            // the current year starts the forecast line as well
            if (THIS_YEAR == year) {
                Entry(
                    year.toFloat(),
                    amount.toFloat()
                ).apply {
                    entries2.add(this)
                }
            }
            if (THIS_YEAR >= year) {
                Entry(
                    year.toFloat(),
                    amount.toFloat()
                ).apply {
                    entries1.add(this)
                }
            } else {
                Entry(
                    year.toFloat(),
                    amount.toFloat()
                ).apply {
                    entries2.add(this)
                }
            }
        }
        // true gives the solid past line and false gives the dashed forecast.
        dataSets.add(getData(entries1, true))
        dataSets.add(getData(entries2, false))
        requireView().findViewById<LineChart>(R.id.div_graph).xAxis.textColor = typedValue.data
        requireView().findViewById<LineChart>(R.id.div_graph).axisRight.textColor = typedValue.data
        requireView().findViewById<LineChart>(R.id.div_graph).axisLeft.textColor = typedValue.data
        requireView().findViewById<LineChart>(R.id.div_graph).initYearDivGraph(
            dataSets,
            company)
        requireView().findViewById<LineChart>(R.id.div_graph).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * The empty formatter hides point labels. The fill fades from the company colour to white,
     * with alpha 85 for the past and 45 for the forecast.
     */
    private fun getData(entry: ArrayList<Entry>, isPast: Boolean): ILineDataSet {
        val set = LineDataSet(entry, "DataSet ")
        set.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                return ""
            }
        }
        val colorS = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
                colorCompany,
                colorCompany,
                colorCompany,
                Color.WHITE,

                )
        ).also {
            it.alpha = if (isPast) 85 else 45
        }
        set.lineWidth = 2.5f
        set.setDrawIcons(false)
        // Arguments are dash length, gap and phase: a zero gap draws the past line solid, and the
        // forecast gets 10/5 dashes.
        set.enableDashedLine(10f, if (isPast) 0f else 5f, if (!isPast) 10f else 0f)
        set.setCircleColor(colorCompany)
        set.color = colorCompany
        set.fillDrawable = colorS
        set.circleRadius = 2f
        set.lineWidth = 1f
        set.setDrawCircleHole(false)
        set.setDrawFilled(true)
        // The fill reaches down to the left axis minimum, read from the chart at draw time.
        set.fillFormatter = IFillFormatter { _, _ ->
            requireView().findViewById<LineChart>(R.id.div_graph).axisLeft.axisMinimum
        }
        return set
    }

    fun initBarGraph(values: ArrayList<BarEntry>) {
        // fails if the layout has not been created yet
        viewLayout
        if (!isDraw) requireView().findViewById<BarChart>(R.id.bar_chart).animateY(750)
        isDraw = true
        // Every bar gets the same company colour.
        val vl = BarDataSet(values, "").also {
            it.setDrawValues(false)
            it.colors = listOf(colorCompany)
        }

        requireView().findViewById<BarChart>(R.id.bar_chart).xAxis.textColor = typedValue.data
        requireView().findViewById<BarChart>(R.id.bar_chart).axisRight.textColor = typedValue.data
        requireView().findViewById<BarChart>(R.id.bar_chart).axisLeft.textColor = typedValue.data
        requireView().findViewById<BarChart>(R.id.bar_chart).initMonthDivGraph(
            vl,
            company,
            titles)
    }

    /**
     * One bar per payout rather than per month, and x advances across all years in map order.
     * getDividendsDataForAsset's result is used without a null check here. For example, two
     * payouts in one year and one in the next give x = 0, 1, 2.
     */
    fun getValuesForMonthGraph(): ArrayList<BarEntry> {
        val map = DataCache.getDividendsDataForAsset(company.id)
        val entries = ArrayList<BarEntry>()
        var i = 0f
        titles.clear()
        for (year in map.keys) {
            val yearPayouts = map[year]
            if (yearPayouts != null) {
                for (payout: Dividend in yearPayouts) {
                    // getMonthIndex is treated as 1-based, so index 1 picks the first name.
                    // substring(2) keeps a four-digit year's last two digits for the label.
                    var month = CalendarUtils.monthsList[payout.date.getMonthIndex() - 1]
                    month += " ${year.toString().substring(2)}"
                    titles.add(month)

                    val amount = payout.getCompanyAmount(company.getCurrency())
                    entries.add(BarEntry(i, amount.toFloat()))
                    i++
                }
            }
        }
        return entries
    }

}
