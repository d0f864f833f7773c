/*
 * Robolectric tests of the analytics screen, run against the stub backend that Backend.begin
 * resets before each test. fillPortfolio fills portfolios through the app's Web layer, then
 * AnalyticActivity is opened with the extras open() builds. Each tab is switched by clicking its
 * radio button and waiting until the DashboardAdapter's rows and the laid-out children agree.
 * Assertions read the adapter rows, the pie and bar charts, the printed percentages, and the
 * shared DataCache and Settings state, which outlives a single test and is therefore reset in
 * setUp.
 */
package com.selnevio.app.analytics

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.google.android.material.snackbar.SnackbarContentLayout
import com.selnevio.app.Backend
import com.selnevio.app.R
import com.selnevio.app.SelneVioApp
import com.selnevio.app.activities.AnalyticActivity
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.PortfoliosActivity
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.adapters.DashboardAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.data.AssetSettings
import com.selnevio.app.data.DashboardItem
import com.selnevio.app.data.HistoryReaction
import com.selnevio.app.data.Profile
import com.selnevio.app.data.Tag
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.shawnlin.numberpicker.NumberPicker
import kotlinx.coroutines.runBlocking
import net.cachapa.expandablelayout.ExpandableLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar

/** Runs the main looper, frames included, until cond holds (10 s at most). */
internal fun idleUntil(cond: () -> Boolean): Boolean {
    // Each round advances the main looper's clock by 20 ms, so delayed posts and frames run, then
    // checks the condition. It reports whether the condition was met rather than failing by
    // itself.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // The check comes after a pump, so even a condition that already holds costs one 20 ms
        // step.
        if (cond()) return true
        Thread.sleep(10)
    }
    // Callers wrap the result in assertTrue when the wait is itself the check, and ignore it when
    // they only want time to pass.
    return false
}

/**
 * Milliseconds in a day. The Long literal keeps products like 400 * DAY, about 3.46e10, from
 * overflowing Int.
 */
internal const val DAY = 24 * 3600 * 1000L

/**
 * Buys through the app's own Web layer, as the asset screen does: Northwind Energy 10 at 80 USD
 * (market 84.5) 400 days ago, the Northwind 2031 bond 5 at market (97.8) 100 days ago, Severneft
 * 20 at market (520 RUB) now.
 */
internal fun fillPortfolio(chosen: Int? = null) = runBlocking {
    // A first profile fetch fills DataCache, so currentPortfolioId is known when no id is passed.
    Web.requestProfile()
    val portfolioId = chosen ?: DataCache.currentPortfolioId
    // Search items are keyed by id, and getValue throws when the stub's seed lacks an id, which
    // stops the fixture early.
    val companies = SelneVioApp.instance.api.getSearchItems().assets.associateBy { it.id }
    val now = System.currentTimeMillis()
    // Only this buy passes an explicit price and currency. The two below pass null for both.
    Web.addItem(companies.getValue(1), 80.0, 10f, portfolioId, "USD", true, now - 400 * DAY, null)
    Web.addItem(companies.getValue(9), null, 5f, portfolioId, null, true, now - 100 * DAY, null)
    Web.addItem(companies.getValue(3), null, 20f, portfolioId, null, true, now, null)
    // Fetched again, so DataCache holds the three new holdings before any screen reads it.
    Web.requestProfile()
}

// A tall screen, so that every row of a tab is laid out
@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    @Before
    fun setUp() {
        Backend.begin()
        // a fresh start: nothing loaded yet (DataCache outlives a test in the same sandbox)
        DataCache.profile = Profile.emptyProfile
        // Empties the cached payout years, which later tests count with single() and search with
        // any().
        DataCache.dividendsData.clear()
    }

    /** Opens the screen with the extras MainActivity.openPieChart gives it. */
    private fun open(): AnalyticActivity = Robolectric.buildActivity(AnalyticActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), AnalyticActivity::class.java)
            .putExtra("start_time", CalendarUtils.startDate.time).putExtra("end_time", CalendarUtils.endDate.time)
            .putExtra("total", 0.0)).setup().get()

    /**
     * The adapter is looked up afresh on each call, so the check always reads the one the recycler
     * currently holds.
     */
    private fun AnalyticActivity.adapter() = findViewById<RecyclerView>(R.id.analytic_recycler).adapter as DashboardAdapter

    /**
     * Adapter entries without a dashboardItem are skipped, so only real rows are counted.
     */
    private fun AnalyticActivity.rows(): List<DashboardItem> = adapter().analytics.mapNotNull { it.dashboardItem }

    /** Taps the tab and waits until its rows are shown. */
    private fun AnalyticActivity.tab(id: Int, name: Int) {
        findViewById<RadioButton>(id).performClick()
        // Three things must hold at once: the adapter shows this tab's title, it has rows, and the
        // recycler has laid out a child for every item. That lets later reads by child index see
        // the whole list.
        assertTrue(idleUntil { adapter().dashboardType == getString(name) && rows().isNotEmpty() &&
            findViewById<RecyclerView>(R.id.analytic_recycler).childCount == adapter().itemCount })
        // A further 100 ms of looper time passes after the condition holds, before callers read
        // any views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * first() throws when no row has that name, which fails the test.
     */
    private fun AnalyticActivity.row(name: String) = rows().first { it.name == name }

    @Test
    fun opensForCurrentOrChosenPortfolioAndCloseKeepsCurrent() {
        // The second portfolio is created and filled while the first stays empty, so the two
        // screens can be told apart by whether any rows appear.
        runBlocking { Web.requestProfile(); Web.createPortfolio("Second") }
        fillPortfolio(DataCache.allPortfolios.first { it.name == "Second" }.id)
        // Position 0 selects the first portfolio, the one the screen must leave selected when it
        // closes.
        Settings.choosePortfolioPosition = 0
        // from the portfolio tab: the current (first, empty) portfolio
        val mainController = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("from", "settings")).setup()
        val main = mainController.get()
        // The button is looked up only after idling, since it may not be in the view tree right
        // after setup.
        assertTrue(idleUntil { main.findViewById<View>(R.id.btn_analytics) != null })
        main.findViewById<View>(R.id.btn_analytics).performClick()
        // The intent MainActivity recorded is replayed by hand, because Robolectric starts no
        // activities itself.
        val current = Robolectric.buildActivity(AnalyticActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(idleUntil { current.adapter().dashboardType.isNotEmpty() })
        // The current portfolio has no assets, so the screen shows no rows.
        assertTrue(current.rows().isEmpty())
        assertEquals(0, Settings.choosePortfolioPosition)
        current.findViewById<View>(R.id.close).performClick()
        mainController.pause().stop().destroy()
        Settings.premiumPurchased = true // as a validated purchase sets it (MainActivity takes the backend's unpaid subscription)
        // from the portfolios list: the chosen one
        val second = DataCache.allPortfolios.indexOfFirst { it.name == "Second" }
        val list = Robolectric.buildActivity(PortfoliosActivity::class.java).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.portfolios_recycler)
        // Waits until the row at that position has a view holder, that is, until it has been laid
        // out.
        assertTrue(idleUntil { recycler.findViewHolderForAdapterPosition(second) != null })
        recycler.findViewHolderForAdapterPosition(second)!!.itemView.findViewById<View>(R.id.btn_analytics).performClick()

        val act = Robolectric.buildActivity(AnalyticActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // Opening the screen from the list makes the chosen portfolio DataCache's current one
        // while the screen is open.
        assertEquals("Second", DataCache.currentPortfolio.name)
        assertTrue(idleUntil { act.rows().isNotEmpty() })
        // Rows are matched to assets by name, so each row must come from the Second portfolio's
        // holdings.
        assertTrue(act.rows().all { row -> DataCache.currentPortfolio.assets.any { it.data.name == row.name } })

        act.findViewById<View>(R.id.close).performClick()
        assertTrue(act.isFinishing)
        // Closing the screen restores position 0, the portfolio that was selected before it
        // opened.
        assertEquals(0, Settings.choosePortfolioPosition)

        // a screen recreated by a rotation still puts back the portfolio it was opened over
        recycler.findViewHolderForAdapterPosition(second)!!.itemView.findViewById<View>(R.id.btn_analytics).performClick()
        // recreate() destroys and rebuilds the activity the way a configuration change would, and
        // the restore on close must survive that.
        val turned = Robolectric.buildActivity(AnalyticActivity::class.java, shadowOf(list).nextStartedActivity).setup().recreate().get()
        turned.findViewById<View>(R.id.close).performClick()
        assertEquals(0, Settings.choosePortfolioPosition)
    }

    @Test
    fun tabsShowSharesThatAddUpAndTapsPickRowAndAssets() {
        fillPortfolio()
        runBlocking {
            // Tags asset 1 with "Income", which gives the tags tab a row.
            Web.updateAssetSettings(DataCache.currentPortfolioId, 1, AssetSettings(tags = arrayListOf(Tag(null, "Income"))))
            // Likes asset 3's first transaction, so the likes tab holds just that asset.
            Web.addHistory(DataCache.getAssetById(3)!!.transactionData!!.first().copy(reaction = HistoryReaction.LIKE), 3)
            Web.requestProfile()
        }
        val act = open()
        val pie = act.findViewById<PieChart>(R.id.pie_chart)
        // Pairs each tab button with the string the adapter reports as dashboardType once that tab
        // shows. mapOf keeps insertion order, so gold comes last and the checks after the loop see
        // the gold tab.
        val tabs = mapOf(R.id.tabs_dividends_coupons to R.string.tabs_dividends_coupons, R.id.tabs_assets to R.string.tabs_assets,
            R.id.tabs_tags to R.string.tags, R.id.tabs_sectors to R.string.sectors_title, R.id.tabs_companies to R.string.tabs_companies,
            R.id.tabs_payouts to R.string.added_asset_payouts, R.id.tabs_portfolios to R.string.tabs_portfolios,
            R.id.tabs_exchanges to R.string.tabs_exchanges, R.id.tabs_gold to R.string.gold)
        for ((id, name) in tabs) {
            act.tab(id, name)
            val recycler = act.findViewById<RecyclerView>(R.id.analytic_recycler)
            // Percentages are read from the laid-out cards, and children without a text_percent
            // view give null and are skipped.
            val shares = (0 until recycler.childCount).mapNotNull {
                recycler.getChildAt(it).findViewById<TextView>(R.id.text_percent)?.text?.toString()?.removeSuffix("%")?.toDouble()
            }
            // The tab's title is the assertion message, so a failure names the tab. Each row must
            // have one pie slice.
            assertEquals(act.getString(name), act.rows().size, pie.data.dataSet.entries.size)
            // A 0.05 tolerance absorbs rounding in the printed percentages.
            assertEquals(act.getString(name), 100.0, shares.sum(), 0.05)
        }
        // gold: each holding weighed in grams of gold at the fetched gold price, and the footer names that price
        assertTrue(act.rows().size == 3 && act.rows().all { it.company?.name == "Gold" })
        // The last laid-out child is the footer.
        val footer = act.findViewById<RecyclerView>(R.id.analytic_recycler).let { it.getChildAt(it.childCount - 1) }
        assertTrue(footer.findViewById<TextView>(R.id.txt_analytic).text.startsWith("Gold price: "))
        act.tab(R.id.tabs_likes, R.string.tabs_likes)
        // Only the liked transaction qualifies, so there is one row with one asset.
        assertEquals(listOf("Severneft"), act.rows().single().assetList.map { it.asset.data.name })

        // exchanges: a tap on the first slice picks its row, a tap on that row lists its assets
        act.tab(R.id.tabs_exchanges, R.string.tabs_exchanges)
        val first = pie.data.dataSet.entries[0].label
        // The touch point is 2 px right of centre and 20 px inside the top of the pie's circle,
        // where the test expects the first slice to sit.
        val x = pie.width / 2f + 2f
        val y = pie.height / 2f - minOf(pie.width, pie.height) / 2f + 20f
        pie.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        // positionForUpdate is the adapter position the slice tap selected.
        assertEquals(act.adapter().getPositionByName(first), act.adapter().positionForUpdate)
        val recycler = act.findViewById<RecyclerView>(R.id.analytic_recycler)
        // This row holds asset 1 and the bond (see the amount check in the price test), so its
        // asset list has 2 entries.
        val card = recycler.findViewHolderForAdapterPosition(act.adapter().getPositionByName("NASDAQ"))!!.itemView
        card.findViewById<View>(R.id.analytic_card).performClick()
        // Waits until the card's expandable part reports itself expanded before its inner list is
        // counted.
        assertTrue(idleUntil { card.findViewById<ExpandableLayout>(R.id.extras_percent).isExpanded })
        assertEquals(2, card.findViewById<RecyclerView>(R.id.recycler_assets).adapter!!.itemCount)
    }

    @Test
    fun portfolioTabShowsInvestedByMonthAndTotals() {
        fillPortfolio()
        val act = open()
        act.findViewById<RadioButton>(R.id.tabs_portfolio).performClick()
        assertTrue(idleUntil { act.findViewById<TextView>(R.id.buy)?.text?.isNotEmpty() == true })
        // Invested total: 80 × 10 = 800, plus the bond's 5 × 97.8 = 489, plus 20 × 520 / 90 ≈
        // 115.56 for asset 3, about 1404.56 in all.
        val bought = 800.0 + 489.0 + 20 * 520.0 / 90
        assertEquals(Formatter.currentAmount(bought, 2), act.findViewById<TextView>(R.id.buy).text.toString())
        assertEquals(Formatter.currentAmount(0.0, 2), act.findViewById<TextView>(R.id.sell).text.toString())
        val bars = act.findViewById<BarChart>(R.id.bar_chart).data.dataSets[0].entries
        val first = CalendarUtils.getCalendar().apply { timeInMillis = System.currentTimeMillis() - 400 * DAY }
        val now = CalendarUtils.getCalendar()
        // One bar per calendar month from the first buy to now, both ends included. A first buy in
        // March of last year with now in April gives 12 + 3 − 2 + 1 = 14 bars.
        assertEquals((now.get(Calendar.YEAR) - first.get(Calendar.YEAR)) * 12 + now.get(Calendar.MONTH) - first.get(Calendar.MONTH) + 1, bars.size)
        // The first month holds only the 800 bought then, and the last bar is the running total of
        // everything bought.
        assertEquals(800f, bars.first().y, 0.01f)
        assertEquals(bought.toFloat(), bars.last().y, 0.01f)
    }

    @Test
    fun aChartRequestFailingAfterTheUserLeftThePortfolioTabIsDropped() {
        fillPortfolio()
        val act = open()
        // Starts on another tab, whose data is loaded while the session is still valid.
        act.tab(R.id.tabs_dividends_coupons, R.string.tabs_dividends_coupons)
        var crash: Throwable? = null
        // Exceptions that reach this thread's uncaught handler are captured, so a crash is
        // recorded instead of ending the run.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        // The stub never issued this session value, so the portfolio tab's request fails.
        Settings.sid = "expired"
        act.findViewById<RadioButton>(R.id.tabs_portfolio).performClick()
        // Runs the fragment switch now, so the portfolio tab's request starts before the next
        // click.
        act.supportFragmentManager.executePendingTransactions()
        // another tab before the request has failed
        act.findViewById<RadioButton>(R.id.tabs_sectors).performClick()
        act.supportFragmentManager.executePendingTransactions()
        // The result is ignored, because the wait only gives the failing request time to surface.
        idleUntil { crash != null }
        assertNull(crash)
        // Clears the handler, so later tests on this thread aren't affected.
        Thread.currentThread().uncaughtExceptionHandler = null
    }

    @Test
    fun portfolioWithoutTransactionsShowsNoChart() {
        // Only the profile is fetched and nothing is bought, so the portfolio has no transactions.
        runBlocking { Web.requestProfile() }
        val act = open()
        act.findViewById<RadioButton>(R.id.tabs_portfolio).performClick()
        assertTrue(idleUntil { act.findViewById<BarChart>(R.id.bar_chart) != null })
        // INVISIBLE rather than GONE, so the chart still takes up its space.
        assertEquals(View.INVISIBLE, act.findViewById<BarChart>(R.id.bar_chart).visibility)
    }

    @Test
    fun aCachedYearShowsThePayoutsOfTheAssetsLeftAfterOneIsRemoved() {
        fillPortfolio()
        val act = open()
        act.tab(R.id.tabs_dividends_coupons, R.string.tabs_dividends_coupons)
        // Northwind Energy removed as the asset screen removes it; the year's payouts stay cached
        runBlocking { SelneVioApp.instance.api.removeAsset(DataCache.currentPortfolioId, 1); Web.requestProfile() }
        // Visits the payouts tab and then the dividends tab, recording each tab's rows as name and
        // amount pairs.
        fun shown() = listOf(R.id.tabs_payouts to R.string.added_asset_payouts, R.id.tabs_dividends_coupons to R.string.tabs_dividends_coupons)
            .map { (id, name) -> act.tab(id, name); act.rows().map { it.name to it.amount } }
        val cached = shown()
        // Clearing the cache forces a fresh fetch. The rows must match the cached ones, so the
        // cached year must already leave out the removed asset.
        DataCache.dividendsData.clear()
        assertEquals(shown(), cached)
    }

    @Test
    fun yearPickerShowsThatYearFetchedWhenNotCached() {
        fillPortfolio()
        val act = open()
        act.tab(R.id.tabs_dividends_coupons, R.string.tabs_dividends_coupons)
        // Midnight at the start of last year in the default time zone, the startDate value a
        // fetched year is matched by.
        val lastYear = SimpleDateFormat("dd/MM/yyyy").parse("01/01/${CalendarUtils.currentYear - 1}")!!.time
        // The year must not be cached beforehand, otherwise its fetch couldn't be observed.
        assertFalse(DataCache.dividendsData.any { it.startDate == lastYear })
        val picker = act.findViewById<NumberPicker>(R.id.number_picker)
        // The test relies on a scroll of a third of the picker's width landing on the previous
        // year.
        picker.scrollBy(picker.width / 3, 0)
        val pie = act.findViewById<PieChart>(R.id.pie_chart)
        // Waits until that year is cached and the pie's centre shows its payout total, formatted
        // the way the screen formats it.
        assertTrue(idleUntil { DataCache.dividendsData.any { it.startDate == lastYear } &&
            pie.centerText == Formatter.amount(Formatter.getTotalForDividends(DataCache.getFilterDividendsAsList(lastYear))) })
        assertEquals(CalendarUtils.currentYear - 1, act.currentYear)
    }

    @Test
    fun cachedYearIsNotFetchedAgainButEvictedOneIs() {
        fillPortfolio()
        val act = open()
        act.tab(R.id.tabs_dividends_coupons, R.string.tabs_dividends_coupons)
        // single() also checks that exactly one year is cached.
        val cached = DataCache.dividendsData.single()
        act.tab(R.id.tabs_sectors, R.string.sectors_title)
        // The same object identity shows the tab switch reused the cached year without fetching it
        // again.
        assertTrue(cached === DataCache.dividendsData.single())
        // the portfolio tab fetches the years since the first buy in place of the current year
        act.findViewById<RadioButton>(R.id.tabs_portfolio).performClick()
        assertTrue(idleUntil { DataCache.dividendsData.single() !== cached })
        act.tab(R.id.tabs_dividends_coupons, R.string.tabs_dividends_coupons)
        // Back on the dividends tab, the current year is fetched again because it was evicted, and
        // the new entry is keyed by CalendarUtils.startDate.
        assertEquals(CalendarUtils.startDate.time, DataCache.dividendsData.single().startDate)
    }

    @Test
    fun failedFetchShowsErrorAndAnEmptyChart() {
        // An address where nothing answers in the test, so every request fails.
        Settings.baseUrl = "http://127.0.0.1:9/"
        val act = open()
        val content = act.findViewById<ViewGroup>(android.R.id.content)
        // The snackbar is found as the last child of the content view, with the message layout as
        // its first child.
        assertTrue(idleUntil { ((content.getChildAt(content.childCount - 1) as? ViewGroup)?.getChildAt(0) as? SnackbarContentLayout)
            ?.messageView?.text == act.getString(R.string.error_connection_snack) })
        // The chart still gets a data set, but it has no entries.
        assertEquals(0, act.findViewById<PieChart>(R.id.pie_chart).data.dataSet.entries.size)
    }

    @Test
    fun priceToggleNeedsPremiumThenSwitchesToCustomPrice() {
        fillPortfolio()
        val act = open()
        act.tab(R.id.tabs_exchanges, R.string.tabs_exchanges)
        // Market values are 10 × 84.5 = 845 for asset 1 plus 5 × 97.8 = 489 for the bond.
        assertEquals(Formatter.amount(845.0 + 489.0), act.row("NASDAQ").amount)
        act.findViewById<View>(R.id.btn_price).performClick()
        // Without premium, the toggle opens the premium screen and leaves market pricing on.
        assertEquals(PremiumActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertTrue(Settings.isMarketPrice)

        // Set directly, as a validated purchase would set it.
        Settings.premiumPurchased = true
        act.findViewById<View>(R.id.btn_price).performClick()
        // With premium, the same tap turns market pricing off, unchecks the switch and changes the
        // label to the user-price text.
        assertFalse(Settings.isMarketPrice)
        assertFalse(act.findViewById<CompoundButton>(R.id.sw_price).isChecked)
        assertEquals(act.getText(R.string.user).toString(), act.findViewById<TextView>(R.id.tv_price).text.toString())
        // Asset 1 now counts at its buy price, 10 × 80 = 800, while the bond, bought at market,
        // stays at 489.
        assertTrue(idleUntil { act.row("NASDAQ").amount == Formatter.amount(800.0 + 489.0) })
    }
}
