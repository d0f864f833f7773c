/*
 * Boots settings, pie-chart analytics and both portfolio-item screens straight from intents, after
 * setUp has started the backend and filled the portfolio, and checks that each shows its data
 * without finishing. start builds an activity through its full lifecycle, with optional extras;
 * company supplies the first holding as Gson JSON. Lists and charts fill asynchronously, so every
 * check waits through idleUntil before reading them. The pie-chart test also compares a chart
 * slice with a sum worked out from DataCache, and the review test rebinds one holder to catch
 * state left over from a previous row.
 */
package com.selnevio.app.other

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.google.gson.Gson
import com.selnevio.app.Backend
import com.selnevio.app.R
import com.selnevio.app.activities.PieChartActivity
import com.selnevio.app.activities.SettingsActivity
import com.selnevio.app.activities.portfolio_item.ReviewItemFragment
import com.selnevio.app.adapters.ReviewAdapter
import com.selnevio.app.analytics.fillPortfolio
import com.selnevio.app.analytics.idleUntil
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.extensions.companyCurrencyPrice
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The screens of the other version that nothing opens: each starts, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class OtherVersionActivitiesTest {

    @Before
    fun setUp() {
        // Runs before every test, so each test starts from the same filled portfolio.
        Backend.begin()
        fillPortfolio()
    }

    /**
     * The extras lambda runs on an explicit intent for cls. setup drives the activity through
     * create, start and resume, so it is fully shown when returned.
     */
    private fun <T : Activity> start(cls: Class<T>, extras: Intent.() -> Unit = {}): T =
        Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls).apply(extras)).setup().get()

    /** The holding as the old screens receive it: Northwind Energy, 10 shares. */
    private val company: Intent.() -> Unit = { putExtra("company", Gson().toJson(DataCache.getAssetById(1))) }

    @Test
    fun settingsActivityStarts() {
        val act = start(SettingsActivity::class.java)
        // The currency label must show the value Settings holds when the screen starts.
        assertEquals(Settings.currency, act.findViewById<TextView>(R.id.tv_currency).text.toString())
        assertFalse(act.isFinishing)
    }

    @Test
    fun pieChartActivityStarts() {
        val act = start(PieChartActivity::class.java) {
            // start_time and end_time are epoch milliseconds taken from the Date values
            // CalendarUtils holds.
            putExtra("start_time", CalendarUtils.startDate.time).putExtra("end_time", CalendarUtils.endDate.time)
        }
        assertTrue(idleUntil { act.findViewById<RecyclerView>(R.id.analytic_recycler).adapter!!.itemCount > 0 })
        assertFalse(act.isFinishing)
    }

    /** Exchanges weigh every holding in the user's currency; a rotated screen still puts the portfolio back. */
    @Test
    fun pieChartActivitySumsExchangesInOneCurrencyAndRestoresThePortfolio() {
        // With RUB as the user's currency, holdings priced in other currencies must be converted
        // before they are summed.
        Settings.currency = "RUB"
        val act = start(PieChartActivity::class.java) {
            putExtra("start_time", CalendarUtils.startDate.time).putExtra("end_time", CalendarUtils.endDate.time)
        }
        assertTrue(idleUntil { act.findViewById<RecyclerView>(R.id.analytic_recycler).adapter!!.itemCount > 0 })
        act.findViewById<RadioButton>(R.id.tabs_exchanges).performClick()
        // The portfolio fill gives exactly two holdings on market WW.
        val nasdaq = DataCache.currentPortfolio.assets.filter { it.data.market == "WW" }
        assertEquals(2, nasdaq.size)
        val slice = act.findViewById<PieChart>(R.id.chart).data.dataSet.entries.single { it.label == Formatter.marketName("WW") }
        // The slice must equal the sum of each holding's RUB price times its count; for example,
        // holdings worth 1000 and 500 RUB give 1500. The 1f delta absorbs float rounding.
        assertEquals(nasdaq.sumOf { it.data.companyCurrencyPrice("RUB") * it.count }.toFloat(), slice.value, 1f)

        // A second portfolio is created so the recreated screen can be pointed at one that is not
        // the current portfolio.
        runBlocking { Web.createPortfolio("Second"); Web.requestProfile() }
        val before = Settings.choosePortfolio
        // The screen is started for the Second portfolio's position and then recreated, as on
        // rotation. Leaving must restore the portfolio chosen before, so viewing another
        // portfolio's analytics does not change the selection.
        val turned = Robolectric.buildActivity(PieChartActivity::class.java, Intent(RuntimeEnvironment.getApplication(), PieChartActivity::class.java)
            .putExtra("portfolio_position", DataCache.allPortfolios.indexOfFirst { it.name == "Second" })).setup().recreate().get()
        turned.onBackPressed()
        assertEquals(before, Settings.choosePortfolio)
    }

    /** Started bare: with a holding it would host the asset pages, which belong to AssetActivity (they cast to it). */
    @Test
    fun assetPortfolioItemActivityStarts() {
        val act = start(com.selnevio.app.activities.asset.PortfolioItemActivity::class.java)
        assertTrue(idleUntil { act.findViewById<ViewPager>(R.id.viewPager) != null })
        assertFalse(act.isFinishing)
    }

    @Test
    fun portfolioItemActivityStarts() {
        val act = start(com.selnevio.app.activities.portfolio_item.PortfolioItemActivity::class.java, company)
        // The amount field fills asynchronously, so the wait ends only once it shows the holding's
        // count.
        assertTrue(idleUntil { act.findViewById<EditText>(R.id.edit_amount)?.text?.toString() == "10" })
        assertFalse(act.isFinishing)
        // the review page's yearly chart spans every year it holds
        val review = act.supportFragmentManager.fragments.filterIsInstance<com.selnevio.app.activities.portfolio_item.ReviewItemFragment>().single()
        assertTrue(idleUntil { review.view?.findViewById<LineChart>(R.id.div_graph)?.visibility == View.VISIBLE })
        val chart = review.requireView().findViewById<LineChart>(R.id.div_graph)
        val years = chart.data.dataSets.flatMap { it.entries }.map { it.x }
        // An empty chart would pass the range check with nothing in it, so isNotEmpty is checked
        // first.
        assertTrue(years.isNotEmpty() && years.all { it >= chart.xAxis.axisMinimum && it <= chart.xAxis.axisMaximum })
    }

    @Test
    fun portfolioItemReviewDrawsARecycledRowOfAFuturePayoutAsFuture() {
        val act = start(com.selnevio.app.activities.portfolio_item.PortfolioItemActivity::class.java, company)
        // A lambda, so each call finds the fragment's list again, once the fragment's view exists.
        val rv = { act.supportFragmentManager.fragments.filterIsInstance<ReviewItemFragment>().single().view?.findViewById<RecyclerView>(R.id.asset_payouts) }
        assertTrue(idleUntil { (rv()?.adapter?.itemCount ?: 0) > 0 })
        val adapter = rv()!!.adapter as ReviewAdapter
        val now = System.currentTimeMillis()
        // One holder is bound to a past payout and then to a future one, so the asserts see only
        // what the second bind left behind. indexOfFirst gives -1 when no payout is on one side of
        // now, so the data must hold both a past and a future payout.
        val holder = adapter.createViewHolder(rv()!!, 0)
        adapter.bindViewHolder(holder, adapter.dividends.indexOfFirst { it.date.toEpochMilli() < now })
        adapter.bindViewHolder(holder, adapter.dividends.indexOfFirst { it.date.toEpochMilli() > now })
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.frame).visibility)
        assertEquals(1f, holder.itemView.findViewById<View>(R.id.card).alpha)
    }
}
