/*
 * Shows a portfolio's dividends one year at a time: a pager holds one YearFragment per year, and a
 * stacked bar chart shows each month's payments. Selecting a page stores its position in Settings
 * and points currentYear, startDate, endDate and currentFragment at that year. It then fetches the
 * year through Web on a background coroutine and calls setDividends on the main thread.
 * setDividends reads the cached dividends, hands them to the visible page, redraws the chart and
 * writes the total title. Background failures go to ChartsExceptionHandler, which redraws from the
 * cache and shows an error snackbar.
 */
package com.selnevio.app.fragments.main

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.palette.graphics.Palette
import androidx.viewpager.widget.ViewPager
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import com.selnevio.app.data.ChartItem
import com.selnevio.app.data.Dividend
import com.selnevio.app.fragments.YearFragment
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.gms.ads.AdView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.tbruyelle.rxpermissions2.RxPermissions
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

class ChartsFragment :
        Fragment(R.layout.fragment_charts),
        MainActivityFragment,
        SeekBar.OnSeekBarChangeListener,
        OnChartValueSelectedListener {

    /**
     * Set in onViewCreated; setDividends and initChart look up every view through it, so they must
     * not run before the view exists.
     */
    private lateinit var viewLayout: View
    /**
     * Uses the device's default time zone and is never refreshed; initChart compares its year with
     * currentYear.
     */
    private var calendar = Calendar.getInstance()
    /**
     * Taken once, when the fragment is constructed. Epoch millis do not depend on the zone, which
     * matters only for the year below. Dividends dated at or before this moment are drawn faded.
     */
    val currentTime: Long
    /**
     * Starts as the year in GMT+03:00, then follows the selected page in updateDate.
     */
    var currentYear: Int
    /**
     * For year Y the range runs from 01/01/Y up to 01/01/(Y+1). Requests send endDate - 1, so the
     * last millisecond of Y is the inclusive end.
     */
    private var startDate: Long
    private var endDate: Long
    /**
     * Recomputed by each setDividends call and passed to the share action.
     */
    var total = 0.0
    /**
     * Makes the chart animate only on its first draw for this fragment instance.
     */
    var isDraw = false

    /**
     * A reusable buffer that initChart fills with the theme's primary text colour for the axis
     * labels.
     */
    val typedValue = TypedValue()
    /**
     * -1 means every company; any other value makes setDividends keep only that company's
     * dividends.
     */
    var companyId = -1

    lateinit var adapter: ViewAdapter
    lateinit var currentFragment: YearFragment
    /**
     * Shared by both background launches. Its key is the CoroutineExceptionHandler companion,
     * which is the key coroutines look up for uncaught exceptions.
     */
    val handler: CoroutineExceptionHandler = ChartsExceptionHandler(CoroutineExceptionHandler, this)

    init {
        currentTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+03:00")).timeInMillis
        currentYear = Calendar.getInstance(TimeZone.getTimeZone("GMT+03:00")).get(Calendar.YEAR)
        endDate = CalendarUtils.getTimestamp("01/01/${currentYear + 1}")
        startDate = CalendarUtils.getTimestamp("01/01/$currentYear")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Because the arguments are cleared next, a later onViewCreated on this instance reads the
        // default and resets companyId to -1.
        companyId = arguments?.getInt("company_id", -1) ?: -1
        arguments?.clear()
        val mViewPager = view.findViewById<View>(R.id.charts_viewpager) as ViewPager
        adapter = ViewAdapter(childFragmentManager)
        mViewPager.adapter = adapter
        // With no years the pager starts at page 0 instead of using the saved position.
        mViewPager.currentItem = if (adapter.count > 0) Settings.yearPosition else 0
        // INVISIBLE rather than GONE, so the share icons keep their space in the layout for total
        // or broker portfolios and when offline.
        view.findViewById<ImageView>(R.id.share).visibility =
                if (DataCache.currentPortfolio.isTotalOrBroker || (activity as MainActivity).isOffline) View.INVISIBLE else View.VISIBLE
        view.findViewById<ImageView>(R.id.share_toolbar).visibility =
                if (DataCache.currentPortfolio.isTotalOrBroker || (activity as MainActivity).isOffline) View.INVISIBLE else View.VISIBLE

        // Crossfades the two toolbars as the app bar scrolls. With totalScrollRange 200 and offset
        // -50, header alpha is 0.75 and toolbar_chart alpha is 0.25. A range of 0 with offset 0
        // takes the first branch, so the division is never reached.
        view.findViewById<AppBarLayout>(R.id.appBar).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (appBarLayout.totalScrollRange == abs(verticalOffset)) {
                view.findViewById<Toolbar>(R.id.toolbar_chart).alpha = 1f
                view.findViewById<Toolbar>(R.id.header).alpha = 0f
            } else if (abs(verticalOffset) == 0) {
                view.findViewById<Toolbar>(R.id.toolbar_chart).alpha = 0f
                view.findViewById<Toolbar>(R.id.header).alpha = 1f
            } else {
                view.findViewById<Toolbar>(R.id.header).alpha = 1 - abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange
                view.findViewById<Toolbar>(R.id.toolbar_chart).alpha = abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange
            }
        })

        viewLayout = view

        val tabLayout = view.findViewById<TabLayout>(R.id.sliding_tabs)
        tabLayout.setupWithViewPager(mViewPager)

        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Order matters: updateDate sets the new dates and currentFragment before
            // updateCalendar requests data for them.
            override fun onPageSelected(position: Int) {
                Settings.yearPosition = position
                updateDate(position)
                updateCalendar()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // A portfolio without a name shows an empty title.
        view.findViewById<TextView>(R.id.name).text = DataCache.currentPortfolio.name ?: ""
        view.findViewById<TextView>(R.id.portfolio_name).text = DataCache.currentPortfolio.name ?: ""

        val adView = view.findViewById<AdView>(R.id.adView)
        ShareActions.initAd(adView)

        val swCalendar = view.findViewById<Switch>(R.id.sw_date_calendar)
        swCalendar.isChecked = Settings.isSortByPaymentDate

        val swCustom = view.findViewById<Switch>(R.id.sw_custom_pay)
        swCustom.isChecked = Settings.isCalculateCustomPay

        val calendarTv = view.findViewById<TextView>(R.id.tv_date_calendar)
        (if (Settings.isSortByPaymentDate) R.string.sort_by_payment else R.string.sort_by_cut_off)
                .also { calendarTv.text = getText(it) }

        // Both share icons do the same thing: they ask for storage permission and then share the
        // chart layout as an image.
        view.findViewById<ImageView>(R.id.share).setOnClickListener {
            val chartLayout = view.findViewById<FrameLayout>(R.id.chart_layout)
            requestPermission(chartLayout)
        }
        view.findViewById<ImageView>(R.id.share_toolbar).setOnClickListener {
            val chartLayout = view.findViewById<FrameLayout>(R.id.chart_layout)
            requestPermission(chartLayout)
        }
    }

    override fun onValueSelected(
            e: Entry?,
            h: Highlight?
    ) {
        // Collapses the app bar so the scrolled list has room.
        requireView().findViewById<AppBarLayout>(R.id.appBar).setExpanded(false)
        // x is the month index set by BarEntry in initChart, starting at 0; the list counts months
        // from 1. A null entry scrolls to the first month.
        adapter.years[Settings.yearPosition].scrollToMonth(if (e != null) (e.x).toInt() + 1 else 0)
    }

    /**
     * position indexes both years and yearsList, which the adapter builds in the same order. The
     * year label is parsed into an integer.
     */
    private fun updateDate(position: Int) {
        setCurrentYearFragment(position)

        currentYear = adapter.yearsList[position].toInt()
        endDate = CalendarUtils.getTimestamp("01/01/${currentYear + 1}")
        startDate = CalendarUtils.getTimestamp("01/01/$currentYear")
    }

    /**
     * The listeners are rebound to whichever page is selected. A company picked on that page only
     * sets companyId, which takes effect at the next setDividends.
     */
    private fun setCurrentYearFragment(position: Int) {
        currentFragment = adapter.years[position]
        currentFragment.setOnSetDividendsListener { setDividends() }
        currentFragment.setOnUpdateDividendsListener { id: Int, timestamp: Long, newAmount: Double ->
            updateItem(id, timestamp, newAmount)
        }
        currentFragment.setOnForAssetCalendarListener { id: Int -> companyId = id }
    }

    private fun updateCalendar() {

        // The context has no dispatcher, so the fetch runs on Dispatchers.Default before the
        // redraw moves to Main. If requestChart throws, the redraw here is skipped; the exception
        // reaches handler, which redraws and shows the error.
        CoroutineScope(Job() + handler).launch {
            val portfolioId = DataCache.currentPortfolioId
            Web.requestChart(portfolioId, startDate, endDate - 1)
            launch(Dispatchers.Main) { setDividends() }
        }
    }

    override fun updateContent() {
        // Skipped while the fragment is not attached.
        if (!isAdded) return
        updateCalendar()
    }

    fun setDividends() {
        // With no portfolios nothing is redrawn, and the chart and title keep their previous
        // contents.
        if (!DataCache.profile.portfolios.isNullOrEmpty()) {

            // Keys are month numbers starting at 1, as initChart reads them with index + 1. The
            // lists are copied so the filter below can edit them.
            val profileData: Map<Int, MutableList<Dividend>> = DataCache.getDividendsData(DataCache.currentPortfolioId, startDate)
                    .mapValues { it.value.toMutableList() }
            if (companyId != -1)
                // This keeps only the selected company's dividends in every month, editing copies
                // of the lists, so the cached year keeps every company.
                profileData.values.forEach { it.removeAll { dividend -> dividend.companyId != companyId } }
            // currentFragment must already have been set by updateDate; onResume and page
            // selection both do this first.
            currentFragment.setData(profileData)

            initChart(profileData)
            // The total comes from a separate cache list filtered only by showInChart, so it does
            // not follow companyId or the custom-pay switch.
            val sumList = DataCache.getDividendsForChartAsList(startDate)
                    .filter { it.showInChart == true } as ArrayList<Dividend>
            total = Formatter.getTotalForDividends(sumList)

            viewLayout.findViewById<TextView>(R.id.txt_title).text = with(StringBuilder()) {
                append("+")
                append(Formatter.amount(total))
                append(
                        if (Settings.isTaxes()) {
                            val hasFee = sumList.any { it.hasFee }
                            if (hasFee && DataCache.currentPortfolio.type != Enums.PortfolioType.TOTAL)
                                " (-" + Settings.getPercentTaxes() + "%)"
                            else ""
                        } else ""
                )
            }.toString()
            // Copies the finished title into the collapsed header.
            viewLayout.findViewById<TextView>(R.id.portfolio_total).text = viewLayout.findViewById<TextView>(R.id.txt_title).text
        }
    }

    /**
     * Sends one edited amount for the selected year, then redraws from the cache. Failures take
     * the same handler path as updateCalendar.
     */
    private fun updateItem(companyId: Int, timestamp: Long, newAmount: Double) {

        CoroutineScope(Job() + handler).launch {
            val portfolioId = DataCache.currentPortfolioId
            val dataItem = ChartItem(companyId, timestamp, newAmount)
            Web.updateItemFromChart(portfolioId, startDate, endDate - 1, dataItem)
            launch(Dispatchers.Main) { setDividends() }
        }
    }

    fun requestPermission(chartLayout: FrameLayout) {

        // If granted, the chart layout is rendered and shared. If denied, a snackbar is attached
        // to the first child of the activity's content view.
        RxPermissions(this)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe { granted ->
                    Log.d(DataCache.TAP_TAG, "requestPermission granted $granted ChartsFragment")
                    if (granted) createBitmap(chartLayout)
                    else
                        (activity as MainActivity)
                                .findViewById<View>(android.R.id.content)
                                .let { view ->
                                    Snackbar.make(
                                            (view as ViewGroup).getChildAt(0) as ViewGroup,
                                            R.string.share_graph_need_permission,
                                            Snackbar.LENGTH_SHORT
                                    ).show()
                                }
                }
    }

    private fun createBitmap(chartLayout: FrameLayout) {
        // The image is made under the current year's label and shared with the year total and the
        // portfolio id.
        ShareActions.createBitmap(currentYear.toString(), chartLayout) { bitmap: Bitmap ->
            ShareActions.sharePortfolio(activity as MainActivity, bitmap, total, DataCache.currentPortfolio.id)
        }
    }

    /**
     * Scales only the alpha channel. A fully opaque colour with factor 0.3 gives 255 × 0.3 = 76.5,
     * which rounds to 77, and red, green and blue are kept.
     */
    fun getAlphaColor(color: Int, factor: Float): Int {

        val scaledAlpha = (Color.alpha(color) * factor).roundToInt()
        return Color.argb(
                scaledAlpha,
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        )
    }

    /**
     * Builds one stacked bar per month, with one segment per shown dividend, and pads every month
     * with zero segments to the same length.
     */
    private fun initChart(listProfiles: Map<Int, MutableList<Dividend>>) {

        (context ?: SelneVioApp.instance).theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true)
        viewLayout.let {
            it.findViewById<BarChart>(R.id.pie_chart).clear()
            it.findViewById<BarChart>(R.id.pie_chart).visibility = View.INVISIBLE
            it.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            it.findViewById<BarChart>(R.id.pie_chart).description.isEnabled = false
            it.findViewById<BarChart>(R.id.pie_chart).setMaxVisibleValueCount(60)
            it.findViewById<BarChart>(R.id.pie_chart).xAxis.position = XAxis.XAxisPosition.BOTTOM
            it.findViewById<BarChart>(R.id.pie_chart).xAxis.setDrawGridLines(false)
            it.findViewById<BarChart>(R.id.pie_chart).axisLeft.setDrawGridLines(false)
            it.findViewById<BarChart>(R.id.pie_chart).setTouchEnabled(true)
            // Animates the bars only on the first draw; later redraws appear at once.
            if (!isDraw) it.findViewById<BarChart>(R.id.pie_chart).animateY(750)
            isDraw = true

            it.findViewById<BarChart>(R.id.pie_chart).legend.isEnabled = false

            it.findViewById<BarChart>(R.id.pie_chart).xAxis.textColor = typedValue.data
            it.findViewById<BarChart>(R.id.pie_chart).axisLeft.isEnabled = false
            it.findViewById<BarChart>(R.id.pie_chart).axisRight.textColor = typedValue.data
            it.findViewById<BarChart>(R.id.pie_chart).axisLeft.axisMinimum = 0f
            it.findViewById<BarChart>(R.id.pie_chart).axisRight.axisMinimum = 0f
            // The x value of each bar is the month's 0-based index, which this formatter maps to a
            // month name.
            it.findViewById<BarChart>(R.id.pie_chart).xAxis.valueFormatter = IndexAxisValueFormatter(CalendarUtils.getMonthsList())
            it.findViewById<BarChart>(R.id.pie_chart).axisRight.valueFormatter = AmountFormatter()

            val barEntries = ArrayList<BarEntry>()
            val colors = ArrayList<Int>()

            // maxBars is the largest raw dividend count of any month, counted before the
            // showInChart and custom-pay filter.
            var maxBars = 0
            for ((i, _) in (CalendarUtils.getMonthsList().withIndex())) {
                maxBars = max(maxBars, listProfiles[i + 1]?.size ?: 0)
            }
            for ((index, _) in (CalendarUtils.getMonthsList().withIndex())) {
                val values: List<Dividend> = listProfiles[index + 1] ?: ArrayList()
                val vals = ArrayList<Float>()
                for (profile in values) {
                    // Custom dividends are charted only while the custom-pay setting is on.
                    if (profile.showInChart == true && (!profile.isCustom || (Settings.isCalculateCustomPay))) {
                        // A value and a colour are added only inside the getBitmap callback. A
                        // null bitmap still adds the value but no colour.
                        ShareActions.getBitmap(Formatter.companyCode(profile.companyId)) { bitmap: Bitmap? ->
                            bitmap?.let {
                                val dominantColor = Palette.from(bitmap).generate().getDominantColor(0)
                                // When Palette finds no dominant colour it returns the default of
                                // 0, and a fixed fallback colour is used instead.
                                val profileColor = if (dominantColor == 0) -2563864 else dominantColor
                                // checkDate is false only for index 12 when calendar's year is not
                                // after currentYear.
                                val checkDate = !(calendar.get(Calendar.YEAR) <= currentYear && index == 12)
                                colors.add(getAlphaColor(
                                        profileColor,
                                        if (profile.date.toEpochMilli() <= currentTime && checkDate) .3f else 1f
                                ))
                            }

                            var amount = (profile.profileAmount)
                            // Taxes reduce only dividends with a fee: an amount of 100 at 13%
                            // becomes 100 - 100 / 100 × 13 = 87.
                            if (Settings.isTaxes() && profile.hasFee) amount -= amount / 100.0 * Settings.getPercentTaxes()
                            vals.add(amount.toFloat())
                        }
                    }
                }
                /* изза того что на каждый месяц может быть разное количество данных
                    для заполения гоаримы нужно выравнивать данные количестов
                    проверяем на сколько длина данных каждого больше другого
                    и дополняем нулиными значениями

                    результат: у каждого месяца одинаковое количество данных
                 */
                for (i in vals.size..maxBars) {
                    // The inclusive range adds maxBars - vals.size + 1 zeros. With maxBars 3 and
                    // one value, i runs from 1 to 3 and the stack ends with 4 segments.
                    vals.add(0f)
                    colors.add(R.color.border_gray)
                }

                // The x value is the 0-based month index that onValueSelected turns back into a
                // month number.
                barEntries.add(BarEntry(index.toFloat(), vals.toFloatArray()))
            }

            val dataSet = BarDataSet(barEntries, "")
            dataSet.setDrawValues(false)

            dataSet.colors = colors

            val dataSets = BarData()
            dataSets.addDataSet(dataSet)
            // Each bar takes half of one x unit.
            dataSets.barWidth = 0.5f

            viewLayout.findViewById<BarChart>(R.id.pie_chart).data = dataSets
            viewLayout.findViewById<BarChart>(R.id.pie_chart).setFitBars(true)
            it.findViewById<BarChart>(R.id.pie_chart).visibility = View.VISIBLE
            it.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            // Registered again on every redraw so taps on bars reach onValueSelected.
            it.findViewById<BarChart>(R.id.pie_chart).setOnChartValueSelectedListener(this)
        }
    }

    /**
     * This behavior resumes only the visible page; the others stay started.
     */
    class ViewAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Prebuilt pages in the same order as yearsList. The fragment looks pages up here directly
         * by the saved position.
         */
        val years = ArrayList<YearFragment>()
        val yearsList = CalendarUtils.getYearList()

        init {
            updateData()
        }

        override fun getCount(): Int {
            return yearsList.size
        }

        /**
         * Replaces every page with a new YearFragment that carries its year label in the "year"
         * argument, then tells the pager the set changed.
         */
        fun updateData() {
            years.clear()

            for (year in yearsList) {
                val includeFragment = YearFragment()
                val b = Bundle()
                b.putString("year", year)
                includeFragment.arguments = b
                years.add(includeFragment)
            }
            notifyDataSetChanged()
        }

        /**
         * Returns the prebuilt instance, so the pager shows the same objects the fragment holds in
         * years.
         */
        override fun getItem(position: Int): Fragment {
            return years[position]
        }

        override fun getPageTitle(position: Int): CharSequence = yearsList[position]
    }

    override fun onProgressChanged(
            seekBar: SeekBar,
            progress: Int,
            fromUser: Boolean
    ) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    /**
     * Clearing a chart selection changes nothing.
     */
    override fun onNothingSelected() {}

    class AmountFormatter : ValueFormatter() {

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            // Right-axis labels are formatted through Formatter.number.
            return Formatter.number(value, 2, true)
        }
    }

    /**
     * Each resume redraws from the cache without fetching, and binds new click listeners that
     * replace the previous ones. updateDate runs first because setDividends needs currentFragment.
     */
    override fun onResume() {
        super.onResume()

        Settings.goneCalendarButton = true
        updateDate(Settings.yearPosition)
        setDividends()

        (activity as MainActivity).updateData(this)

        // The switch flips its own checked state when tapped, so only the setting is flipped here
        // before redrawing.
        this@ChartsFragment.requireView().findViewById<Switch>(R.id.sw_custom_pay).setOnClickListener {
            Settings.isCalculateCustomPay = !Settings.isCalculateCustomPay
            setDividends()
        }

        // The surrounding frame does not toggle the switch, so the switch is set from the new
        // setting.
        this@ChartsFragment.requireView().findViewById<FrameLayout>(R.id.btn_custom_pay).setOnClickListener {
            Settings.isCalculateCustomPay = !Settings.isCalculateCustomPay
            requireView().findViewById<Switch>(R.id.sw_custom_pay).isChecked = Settings.isCalculateCustomPay
            setDividends()
        }

        this@ChartsFragment.requireView().findViewById<Switch>(R.id.sw_date_calendar).setOnClickListener {
            Settings.isSortByPaymentDate = !Settings.isSortByPaymentDate
            requireView().findViewById<TextView>(R.id.tv_date_calendar).text =
                    if (Settings.isSortByPaymentDate) getText(R.string.sort_by_payment)
                    else getText(R.string.sort_by_cut_off)
            // Changing the date ordering requests the year again instead of only redrawing the
            // cache.
            updateCalendar()
        }

        this@ChartsFragment.requireView().findViewById<FrameLayout>(R.id.btn_date_calendar).setOnClickListener {
            Settings.isSortByPaymentDate = !Settings.isSortByPaymentDate
            // Keeps the switch in step with the setting flipped by the frame tap.
            requireView().findViewById<Switch>(R.id.sw_date_calendar).isChecked = Settings.isSortByPaymentDate
            requireView().findViewById<TextView>(R.id.tv_date_calendar).text =
                    if (Settings.isSortByPaymentDate) getText(R.string.sort_by_payment)
                    else getText(R.string.sort_by_cut_off)
            updateCalendar()
        }
    }
}
