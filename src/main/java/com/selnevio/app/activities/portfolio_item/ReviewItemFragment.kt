/*
 * Shows the payouts of one portfolio asset as a list and as a line chart of yearly totals.
 * onViewCreated takes the asset from the host activity and shows a progress bar over a hidden
 * chart. It then asks ShareActions for the company's image by its ISIN, and the callback derives
 * the chart colour from that image and calls setDividends. setDividends reads the cached payouts,
 * fills the adapter, sums the amounts per year and splits them into a past line and a forecast
 * line, each built by getData. colorCompany must be settled before getData runs, since every data
 * set reads it.
 */
package com.selnevio.app.activities.portfolio_item

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.adapters.ReviewAdapter
import com.selnevio.app.data.Company
import com.selnevio.app.data.AssetType
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.History
import com.selnevio.app.data.Asset
import com.selnevio.app.utils.DrawableUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.ShareActions
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IFillFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import java.util.Calendar
import java.util.TimeZone

/**
 * Must be hosted by PortfolioItemActivity: onViewCreated and setDividends both cast activity to
 * it, and any other host throws ClassCastException.
 */
class ReviewItemFragment : Fragment(R.layout.fragment_review_item) {
    /**
     * Read once, when the fragment is constructed, from a UTC calendar; it decides which yearly
     * totals count as past and which as forecast.
     */
    val THIS_YEAR =
        Calendar.getInstance(TimeZone.getTimeZone("UTC"))[Calendar.YEAR]
    /**
     * Stays red unless the image callback replaces it.
     */
    var colorCompany = Color.RED
    /**
     * Reused buffer: setDividends resolves the theme's primary text colour into it, and its data
     * field colours the labels of all three axes.
     */
    val typedValue: TypedValue = TypedValue()
    private val reviewAdapter = ReviewAdapter()
    lateinit var company: Company
    lateinit var portfolioItem:Asset
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Company and asset are read again on every view creation, so they follow the activity's
        // current portfolioItem.
        portfolioItem = (activity as PortfolioItemActivity).portfolioItem
        company = portfolioItem.data

        val assetPayouts:RecyclerView = requireView().findViewById(R.id.asset_payouts)
        assetPayouts.layoutManager = LinearLayoutManager(SelneVioApp.getInstance())
        assetPayouts.adapter = reviewAdapter
        // The chart is cleared and made INVISIBLE rather than GONE, with the progress bar shown,
        // until setDividends has data to draw.
        requireView().findViewById<LineChart>(R.id.div_graph).clear()
        requireView().findViewById<LineChart>(R.id.div_graph).visibility = View.INVISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // The when covers every AssetType, so a new type needs a branch here. CURRENCY gets an
        // empty title.
        requireView().findViewById<TextView>(R.id.graph_title).text = when (company.type) {
            AssetType.STOCK -> view.resources.getString(R.string.title_dividends)
            AssetType.ETF -> view.resources.getString(R.string.title_dividends)
            AssetType.BOND -> view.resources.getString(R.string.title_coupons)
            AssetType.CUSTOM -> view.resources.getString(R.string.title_dividends)
            AssetType.CURRENCY -> ""
        }

        // A non-null bitmap gives the chart its colour; setDividends runs either way, with the
        // default colour when there is no bitmap.
        ShareActions.getBitmap(Formatter.companyIsin(portfolioItem.companyId), onComplete = { image ->
            if (image != null) {
                // Palette returns the given Color.TRANSPARENT, which is 0, when it finds no
                // dominant swatch.
                colorCompany = Palette.from(image).generate().getDominantColor(Color.TRANSPARENT)
                // A colour equal to DrawableUtils.defIconCode is replaced by the fixed value
                // -13592568.
                if(colorCompany == DrawableUtils.defIconCode){
                    colorCompany = -13592568
                }
                // Any int above -1000000 becomes -1000000; for example, the transparent 0 from an
                // image with no dominant colour ends up as -1000000.
                if(colorCompany > -1000000){
                    colorCompany = -1000000
                }
            }
            setDividends()
        })
    }

    /**
     * Reads payouts from DataCache rather than from the asset, so it shows whatever the cache
     * holds when the image callback fires.
     */
    private fun setDividends() {
        val dividendsData = DataCache.getDividendsDataForAsset(company.id)
        // With no payouts the whole chart layout is GONE and the rest of the method is skipped,
        // leaving the chart and progress bar as onViewCreated set them.
        requireView().findViewById<FrameLayout>(R.id.chart_layout).visibility =
            if (dividendsData != null && dividendsData.isNotEmpty()) View.VISIBLE else View.GONE
        (activity as PortfolioItemActivity).theme.resolveAttribute(
            android.R.attr.textColorPrimary,
            typedValue,
            true
        )
        if (dividendsData != null && dividendsData.isNotEmpty()) {
            // The list gets the flat list form of the same company's payouts, while the chart uses
            // the per-year map.
            reviewAdapter.setData(DataCache.getDividendsDataForAssetInList(company.id))

            val values: ArrayList<Entry> = ArrayList()
            val valuesCurrent: ArrayList<Entry> = ArrayList()

            requireView().findViewById<LineChart>(R.id.div_graph).resetTracking()
            val dataSets = ArrayList<ILineDataSet>()
            // Example with THIS_YEAR 2023 and keys 2022, 2023 and 2024: values gets 2022 and 2023,
            // and valuesCurrent gets 2023 and 2024, so the two lines meet at 2023. Points are
            // added in the map's key order.
            for (year in dividendsData.keys) {
                // A year whose list is null still adds a point, with total 0.
                var sum = 0.0
                val divs = dividendsData[year]
                if (divs != null) {
                    for (di in divs) {
                        sum += di.companyAmount
                    }
                }
                // the current year belongs to both the past and the forecast line
                if (THIS_YEAR == year) {
                    valuesCurrent.add(Entry(year.toFloat(), sum.toFloat()))
                }
                if (THIS_YEAR >= year) {
                    values.add(Entry(year.toFloat(), sum.toFloat()))
                } else {
                    valuesCurrent.add(Entry(year.toFloat(), sum.toFloat()))
                }
            }

            requireView().findViewById<LineChart>(R.id.div_graph).setDragEnabled(true)
            requireView().findViewById<LineChart>(R.id.div_graph).setScaleEnabled(true)
            requireView().findViewById<LineChart>(R.id.div_graph).setPinchZoom(true)

            requireView().findViewById<LineChart>(R.id.div_graph).legend.isEnabled = false


            requireView().findViewById<LineChart>(R.id.div_graph).axisLeft.isEnabled = true
            // The keys are non-empty here, as checked above, so min and max cannot throw; the x
            // range runs exactly from the first to the last year.
            requireView().findViewById<LineChart>(R.id.div_graph).xAxis.axisMinimum =
                dividendsData.keys.min().toFloat()
            requireView().findViewById<LineChart>(R.id.div_graph).xAxis.axisMaximum =
                dividendsData.keys.max().toFloat()
            requireView().findViewById<LineChart>(R.id.div_graph).xAxis.position =
                XAxis.XAxisPosition.BOTTOM
            // The fill formatter in getData reads this minimum, so the fills reach down to 0.
            requireView().findViewById<LineChart>(R.id.div_graph).axisLeft.axisMinimum = 0f
            requireView().findViewById<LineChart>(R.id.div_graph).axisRight.axisMaximum = 0f

            requireView().findViewById<LineChart>(R.id.div_graph).axisRight.disableGridDashedLine()


            requireView().findViewById<LineChart>(R.id.div_graph).xAxis.textColor =
                typedValue.data

            requireView().findViewById<LineChart>(R.id.div_graph).axisRight.textColor =
                typedValue.data
            requireView().findViewById<LineChart>(R.id.div_graph).axisLeft.textColor =
                typedValue.data

            // Granularity 1 together with the integer formatter below gives labels on whole years,
            // such as "2023" and not "2023.0".
            requireView().findViewById<LineChart>(R.id.div_graph).xAxis.granularity = 1.0f
            requireView().findViewById<LineChart>(R.id.div_graph).xAxis.setAvoidFirstLastClipping(
                true
            )

            // These calls override the earlier setDragEnabled and setScaleEnabled calls, so the
            // chart ends up neither draggable nor scalable.
            requireView().findViewById<LineChart>(R.id.div_graph).isScaleXEnabled = false
            requireView().findViewById<LineChart>(R.id.div_graph).isScaleYEnabled = false
            requireView().findViewById<LineChart>(R.id.div_graph).isDragEnabled = false

            requireView().findViewById<LineChart>(R.id.div_graph).axisRight.setDrawGridLines(false)
            requireView().findViewById<LineChart>(R.id.div_graph).axisLeft.setDrawGridLines(false)
            requireView().findViewById<LineChart>(R.id.div_graph).xAxis.setDrawGridLines(false)
            requireView().findViewById<LineChart>(R.id.div_graph).setDrawGridBackground(false)

            requireView().findViewById<LineChart>(R.id.div_graph).description.isEnabled = false

            requireView().findViewById<LineChart>(R.id.div_graph).xAxis.valueFormatter =
                object : ValueFormatter() {
                    override fun getFormattedValue(value: Float): String {
                        return value.toInt().toString()
                    }
                }

            // Left axis labels are the float values passed through Formatter.amount as doubles.
            requireView().findViewById<LineChart>(R.id.div_graph).axisLeft.valueFormatter =
                object : ValueFormatter() {
                    override fun getFormattedValue(value: Float): String {
                        return Formatter.amount(value.toDouble())
                    }
                }

            // The past set is added first and the forecast set second; getData reads colorCompany
            // for both.
            dataSets.add(getData(values, true))
            dataSets.add(getData(valuesCurrent, false))

            val data = LineData(dataSets)

            requireView().findViewById<LineChart>(R.id.div_graph).data = data
            requireView().findViewById<LineChart>(R.id.div_graph).invalidate()
            requireView().findViewById<LineChart>(R.id.div_graph).visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    /**
     * Builds one styled line data set from the given points; past chooses the fill opacity and the
     * dash pattern.
     */
    private fun getData(
        values: ArrayList<Entry>,
        past:Boolean
    ): ILineDataSet {
        val lineDataSet = LineDataSet(values, "DataSet ")
        // Returns an empty string so no value is printed next to each point.
        lineDataSet.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                return ""
            }
        }
        // Three stops of the company colour and one of white, top to bottom, so the fill keeps the
        // colour over most of its height and fades to white near the bottom.
        val gradientDrawable = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
                colorCompany,
                colorCompany,
                colorCompany,
                Color.WHITE
            )
        )
        // Alpha runs from 0 to 255, so the past fill at 85 is stronger than the forecast fill at
        // 45.
        gradientDrawable.alpha = if(past) 85 else 45
        lineDataSet.lineWidth = 2.5f
        lineDataSet.setDrawIcons(false)
        // A dash with a zero gap draws as a solid line for past years; the forecast uses 10 on and
        // 5 off, with a phase of 10.
        if(past) {
            lineDataSet.enableDashedLine(10f,0f,0f)
        } else {

            lineDataSet.enableDashedLine(10f,5f,10f)
        }
        lineDataSet.setCircleColor(colorCompany)
        lineDataSet.color = colorCompany
        lineDataSet.fillDrawable = gradientDrawable
        lineDataSet.circleRadius = 2f
        // This width replaces the 2.5f set above.
        lineDataSet.lineWidth = 1f
        lineDataSet.setDrawCircleHole(false)
        lineDataSet.setDrawFilled(true)
        // The fill ends at the left axis minimum, which setDividends sets to 0 before building the
        // data sets; the chart is looked up through requireView each time the formatter is called.
        lineDataSet.fillFormatter =
            IFillFormatter { _, _ -> requireView().findViewById<LineChart>(R.id.div_graph).axisLeft.axisMinimum }
        return lineDataSet
    }

    private fun openAddPayoutDialog(payout: History? = null) {
    }
}
