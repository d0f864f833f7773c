/*
 * Shows chart analytics for a portfolio chosen for this screen only:
 * Settings.choosePortfolioPosition is switched on entry and set back to oldPosition when leaving
 * with back. A radio group of tabs sets currentTypeData to a localized label, and updateData uses
 * that label to choose the chart. The portfolio label shows a bar chart; every other label shows a
 * pie chart fed with the selected year's time range. A 1-based number picker chooses the year, and
 * the price controls switch between market and user prices only after the premium purchase.
 */
package com.selnevio.app.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.extensions.gone
import com.selnevio.app.extensions.invisible
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.extensions.visible
import com.selnevio.app.fragments.analytic.BarChartFragment
import com.selnevio.app.fragments.analytic.PieChartFragment
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Settings
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_analytic.*
import java.text.SimpleDateFormat

class AnalyticActivity : AppCompatActivity() {

    /**
     * Both bounds are epoch milliseconds, first taken from the intent extras and replaced by year
     * boundaries once the user moves the picker.
     */
    private var endDate = 0L
    private var startDate = 0L
    var currentYear: Int = CalendarUtils.currentYear
    private val yearsList = CalendarUtils.yearList
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy")
    private var portfolioPosition = Settings.choosePortfolioPosition
    /**
     * Portfolio position that was active before this screen; onBackPressed writes it back into
     * Settings.
     */
    private var oldPosition = Settings.choosePortfolioPosition
    private val pieChartFragment = PieChartFragment()
    private val barChartFragment = BarChartFragment()
    /**
     * Holds a resource string rather than an id, so updateData compares it with getString results.
     */
    private var currentTypeData = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analytic)
        // This portfolio choice applies only while this screen is open; onBackPressed puts back
        // the position saved in oldPosition. A recreated screen takes oldPosition from its saved
        // state, because Settings already holds the switched position by then.
        savedInstanceState?.let { oldPosition = it.getInt("old_position", oldPosition) }
        // The extra defaults to oldPosition, so an intent without it leaves Settings unchanged.
        portfolioPosition = intent.getIntExtra("portfolio_position", oldPosition)
        if (portfolioPosition != oldPosition) {
            Settings.choosePortfolioPosition = portfolioPosition
        }
        number_picker.minValue = 1
        tv_price.text = if (Settings.isMarketPrice) resources.getString(R.string.market)
        else getText(R.string.user)
        sw_price.isChecked = Settings.isMarketPrice

        close.setOnClickListener {
            onBackPressed()
        }

        btn_price.setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_price ${componentName.shortClassName}")
            // Without the premium purchase the press opens PremiumActivity and changes no price
            // setting.
            if (!Settings.isPremiumPurchased) {
                val intent = Intent(this, PremiumActivity::class.java)
                intent.putExtra("from", "edit_price")
                startActivity(intent)
            } else {
                // Writes the opposite of the current isMarketPrice into typePrice, then refreshes
                // the label and the chart with the current tab.
                Settings.typePrice = !Settings.isMarketPrice
                // The button has to move the switch itself; the switch's own handler skips this
                // because the widget has already toggled.
                sw_price.isChecked = !sw_price.isChecked
                tv_price.text = if (Settings.isMarketPrice) resources.getString(R.string.market)
                else getText(R.string.user)
                updateData(currentTypeData)
            }
        }

        sw_price.setOnClickListener {
            if (!Settings.isPremiumPurchased) {
                val intent = Intent(this, PremiumActivity::class.java)
                intent.putExtra("from", "edit_price")
                startActivity(intent)
            } else {
                Log.d(DataCache.TAP_TAG, "sw_price ${componentName.shortClassName}")
                Settings.typePrice = !Settings.isMarketPrice
                tv_price.text = if (Settings.isMarketPrice) resources.getString(R.string.market)
                else getText(R.string.user)
                updateData(currentTypeData)
            }
        }

        // The picker is 1-based, so value v displays yearsList[v - 1] and the maximum equals the
        // list size.
        number_picker.maxValue = yearsList.size
        number_picker.displayedValues = yearsList
        startDate = intent.getLongExtra("start_time", startDate)
        endDate = intent.getLongExtra("end_time", endDate)

        number_picker.setOnValueChangedListener { _, _, newVal ->
            val year = yearsList[newVal - 1].toInt()
            // The range is half-open, from the start of the chosen year to the start of the next.
            // For example, picker value 3 reads yearsList[2].
            endDate = dateFormat.parse("01/01/${year + 1}")!!.time
            startDate = dateFormat.parse("01/01/$year")!!.time
            currentYear = yearsList[newVal - 1].toInt()
            pieChartFragment.updateData(startDate, endDate, currentTypeData, currentYear)
        }
        // NumberPicker does not fire its change listener for a programmatic value, so the dates
        // from the intent stay in use until the user scrolls.
        number_picker.value = CalendarUtils.yearList.indexOf(CalendarUtils.currentYear.toString()) + 1
        currentTypeData = getString(R.string.tabs_dividends_coupons)
        updateData(currentTypeData)
        // The checked-change listener is attached on the next line, so this check does not fire
        // it; the call just above has already loaded the default tab.
        tabs_dividends_coupons.isChecked = true
        // Unknown ids fall back to the dividends and coupons label.
        types.setOnCheckedChangeListener { _, isChecked ->
            currentTypeData = when (isChecked) {
                R.id.tabs_gold -> getString(R.string.gold)
                R.id.tabs_assets -> getString(R.string.tabs_assets)
                R.id.tabs_tags -> getString(R.string.tags)
                R.id.tabs_sectors -> getString(R.string.sectors_title)
                R.id.tabs_exchanges -> getString(R.string.tabs_exchanges)
                R.id.tabs_companies -> getString(R.string.tabs_companies)
                R.id.tabs_dividends_coupons -> getString(R.string.tabs_dividends_coupons)
                R.id.tabs_likes -> getString(R.string.tabs_likes)
                R.id.tabs_payouts -> getString(R.string.added_asset_payouts)
                R.id.tabs_portfolio -> getString(R.string.portfolio)
                R.id.tabs_portfolios -> getString(R.string.tabs_portfolios)
                else -> getString(R.string.tabs_dividends_coupons)
            }
            updateData(currentTypeData)
        }
    }

    private fun openFragment(fragment: Fragment) {
        val transaction = this.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.chart, fragment).commit()
    }

    fun updateData(currentTypeData: String) {
        // The portfolio view hides the year picker with invisible, which keeps its layout space,
        // and removes the price button.
        if (currentTypeData == getString(R.string.portfolio)) {
            // Replacing the fragment only when it isn't shown avoids a new transaction on every
            // refresh.
            if (!barChartFragment.isVisible) {
                openFragment(barChartFragment)
            }
            number_picker.invisible()
            btn_price.gone()
            about.visible()
        } else {
            if (!pieChartFragment.isVisible) {
                openFragment(pieChartFragment)
            }
            number_picker.visible()
            btn_price.visible()
            about.gone()
            // Only the pie chart gets the range here; this method passes no data to the bar chart.
            pieChartFragment.updateData(startDate, endDate, currentTypeData, currentYear)
        }
        // Broker portfolios never show the price button, whichever chart is active.
        if (DataCache.currentPortfolio.isBroker) {
            btn_price.visibility = View.GONE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Kept so a recreated screen can still restore the original position after Settings has
        // already been switched.
        outState.putInt("old_position", oldPosition)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super, so the position is restored as the activity finishes.
        Settings.choosePortfolioPosition = oldPosition
    }

    fun onErrorSnack() {
        val rootView: View = findViewById(android.R.id.content)
        val rootLayout: ViewGroup = rootView as ViewGroup
        // The snackbar is anchored to the first child of the content view, which the cast assumes
        // is a ViewGroup.
        val layout: ViewGroup = rootLayout.getChildAt(0) as ViewGroup
        val snackbar = Snackbar.make(layout, R.string.error_connection_snack, Snackbar.LENGTH_SHORT)
        snackbar.show()
    }
}
