/*
 * Checks MainActivity's portfolio tab and bottom bar against a first portfolio seeded in setUp
 * with four holdings. It covers tab switching and the remembered tab, the grouped list with
 * totals, the premium gate on other pages and on the page's toggles, sorting, jumping to a type
 * group, sharing, and the offline fallback. Each test opens the screen with startMain and reads
 * the list through AssetAdapter's ASSET entries, so group headers never appear in rows. Premium
 * comes either from Settings.premiumPurchased or from a subscription on the stub server.
 */
package com.selnevio.app.main

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.selnevio.app.R
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.adapters.AssetAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.fragments.main.ChartsFragment
import com.selnevio.app.fragments.main.NewsFragment
import com.selnevio.app.fragments.main.PortfolioFragment
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.selnevio.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PortfolioTabTest : MainTestBase() {
    private var pfId = 0

    @Before
    fun setUp() {
        begin()
        pfId = firstPortfolio().id
        buy(pfId, 1, 10f, 80.0)   // Northwind Energy, stock, 84.5 USD
        buy(pfId, 2, 1f, 200.0)   // Cloudex Systems, stock, 212 USD, no payouts
        buy(pfId, 11, 5f, 44.0)   // Global Dividend ETF, 45.6 USD
        buy(pfId, 14, 100f, 1.0)  // US Dollar
    }

    /**
     * Returns the names of the ASSET entries in adapter order; because it reads the adapter, it
     * also covers rows that are off screen.
     */
    private fun MainActivity.rows(): List<String> {
        val adapter = view<RecyclerView>(R.id.assets_rv).adapter as AssetAdapter
        return adapter.assets.filter { it.type == AssetAdapter.PortfolioAssetType.ASSET }.map { it.asset.data.name!! }
    }

    private fun MainActivity.text(id: Int) = view<TextView>(id).text.toString()

    /** The view of the portfolio pager's first page. */
    private fun MainActivity.page() = (supportFragmentManager.findFragmentById(R.id.fragment) as PortfolioFragment).portfolios.portfoliosFragment[0].requireView()

    @Test
    fun bottomBarSwitchesTabsAndTheAppReopensOnTheLastOne() {
        val main = startMain()
        // Each tab swaps the fragment held in R.id.fragment.
        main.findViewById<View>(R.id.calendar_menu_item).performClick()
        idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment) is ChartsFragment)
        main.findViewById<View>(R.id.news_menu_item).performClick()
        idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment) is NewsFragment)
        main.finish()

        MainActivity.tabsHistory.clear()  // as a new process starts
        // tabsHistory is empty, so the news tab this start opens on must come from state that
        // outlives the process.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals(R.id.news_menu_item, again.view<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        assertTrue(again.supportFragmentManager.findFragmentById(R.id.fragment) is NewsFragment)
        // back goes to the tab the app opened on, then leaves
        again.findViewById<View>(R.id.calendar_menu_item).performClick()
        idle()
        again.onBackPressed()
        idle()
        assertTrue(again.supportFragmentManager.findFragmentById(R.id.fragment) is NewsFragment)
        again.onBackPressed()
        assertTrue(again.isFinishing)
    }

    @Test
    fun portfolioTabShowsTheBackendsPortfolioGroupedWithTotalsAndYield() {
        val main = startMain()
        // Stocks come before the ETF and the currency, and within stocks the holding of lower
        // value is listed first.
        assertEquals(listOf("Cloudex Systems", "Northwind Energy", "Global Dividend ETF", "US Dollar"), main.rows())
        // The total is the sum of count × price: 10 × 84.5 = 845, 1 × 212, 5 × 45.6 = 228 and 100
        // × 1 = 100, which gives 1385 formatted with two decimals.
        assertEquals("Total: " + Formatter.currentAmount(845.0 + 212.0 + 228.0 + 100.0, 2), main.text(R.id.txt_sum_portfolio))
        assertEquals("Before taxes", main.text(R.id.txt_tax))
        // The yield depends on the seeded payouts, so only its shape is checked: a whole part and
        // two decimals.
        assertTrue(main.text(R.id.txt_perc_portfolio).matches(Regex("Yield \\d+\\.\\d\\d%")))
        assertEquals("Stocks", main.text(R.id.asset_type))
        // The stock line counts two holdings worth 845 + 212 = 1057.
        assertEquals("2 pcs  " + Formatter.currentAmount(845.0 + 212.0, 2), main.text(R.id.type_count))
        // the page of the pager shows the same portfolio
        val page = main.page()
        // The pager's page repeats the whole total of 1385.
        assertEquals(Formatter.currentAmount(1385.0, 2), page.findViewById<TextView>(R.id.txt_total).text.toString())
    }

    @Test
    fun withoutPremiumAnotherPortfolioPageOpensThePaywallAndSnapsBack() {
        // The second portfolio gives the pager a page at index 1.
        kotlinx.coroutines.runBlocking { com.selnevio.app.cache.Web.createPortfolio("Second") }
        val main = startMain()
        val pager = main.view<ViewPager>(R.id.viewpager)
        assertTrue(pager.adapter!!.count >= 2)
        // Without premium, moving to page 1 starts PremiumActivity, and the pager is set back to
        // 0.
        pager.currentItem = 1
        waitUntil("paywall") { shadowOf(main).nextStartedActivity?.component?.className == PremiumActivity::class.java.name }
        assertEquals(0, pager.currentItem)

        // With premium the move stays: it is stored in Settings.choosePortfolioPosition, and the
        // header shows that portfolio's name.
        Settings.premiumPurchased = true
        pager.currentItem = 1
        idle()
        assertEquals(1, Settings.choosePortfolioPosition)
        assertEquals(DataCache.allPortfolios[1].name, main.text(R.id.txt_name))
    }

    @Test
    fun sortPopupSortsByTheChosenColumnAndFlipsTheOrder() {
        val main = startMain()
        // Taps on the popup's rows reorder the adapter at once, which is why the checks follow
        // without idling.
        main.findViewById<View>(R.id.btn_sort).performClick()
        val popup = (main.supportFragmentManager.findFragmentById(R.id.fragment) as PortfolioFragment).filterPopup
        assertTrue(popup.isShowing)
        // The first tap on Amount orders each type group by ascending value, 212 before 845; the
        // second tap flips the order.
        popup.contentView.findViewById<View>(R.id.layout_sum).performClick()
        assertEquals("Amount", main.text(R.id.sort_type))
        assertEquals(listOf("Cloudex Systems", "Northwind Energy", "Global Dividend ETF", "US Dollar"), main.rows())
        popup.contentView.findViewById<View>(R.id.layout_sum).performClick()
        assertEquals(listOf("Northwind Energy", "Cloudex Systems", "Global Dividend ETF", "US Dollar"), main.rows())
        // Switching to Name keeps the flipped direction: the expected order is reverse
        // alphabetical.
        popup.contentView.findViewById<View>(R.id.layout_name).performClick()
        assertEquals("Name", main.text(R.id.sort_type))
        assertEquals(listOf("Northwind Energy", "Cloudex Systems", "Global Dividend ETF", "US Dollar"), main.rows())
    }

    @Test
    @Config(qualifiers = "w360dp-h1000dp")  // room for the open list of types above the assets
    fun tappingATypeInTheStripScrollsToItsGroup() {
        // Four more holdings of ten units at 1 each; together with setUp's holdings they give the
        // five groups the strip is expected to list.
        listOf(12, 13, 15, 16).forEach { buy(pfId, it, 10f, 1.0) }
        val main = startMain()
        // The 600 ms waits leave time for the strip to expand and for the list to scroll.
        main.findViewById<View>(R.id.type_line_cl).performClick()
        idle(600)
        val types = main.view<RecyclerView>(R.id.asset_types_rv)
        assertEquals(5, types.adapter!!.itemCount)
        // STOCK, BOND, ETF, CUSTOM, CURRENCY: the ETF row
        types.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        idle(600)
        assertEquals("ETF", main.text(R.id.asset_type))
        val adapter = main.view<RecyclerView>(R.id.assets_rv).adapter as AssetAdapter
        // The first visible position is expected to be one past the group's first entry as
        // reported by getFirstPositionAssetByType.
        assertEquals(adapter.getFirstPositionAssetByType(com.selnevio.app.data.AssetType.ETF) + 1,
            (main.view<RecyclerView>(R.id.assets_rv).layoutManager as androidx.recyclerview.widget.LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun shareSendsThePortfolioAsTextWithItsShareCode() {
        val main = startMain()
        main.findViewById<View>(R.id.btn_share).performClick()
        var sent: Intent? = null
        waitUntil("share intent") { sent = shadowOf(main).nextStartedActivity; sent != null }
        // A share may arrive wrapped in a chooser that keeps its target in EXTRA_INTENT; otherwise
        // the started intent is the share itself.
        val inner = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: sent!!
        val text = inner.getStringExtra(Intent.EXTRA_TEXT)!!
        // The code is fetched from the backend again, so the test expects the same code back for
        // the same portfolio.
        val code = kotlinx.coroutines.runBlocking { api.sharePortfolio(pfId) }.refCode!!
        assertTrue(text, text.contains(code))
        assertTrue(text, text.contains("Northwind Energy"))
    }

    @Test
    fun totalAndPercentOfThePageToggleTheirModesOnlyWithPremium() {
        // Without premium, both taps on the page open the paywall instead of toggling anything.
        val free = startMain()
        val freePage = free.page()
        freePage.findViewById<View>(R.id.txt_total).performClick()
        assertEquals(PremiumActivity::class.java.name, shadowOf(free).nextStartedActivity.component?.className)
        freePage.findViewById<View>(R.id.layout_percent).performClick()
        assertEquals(PremiumActivity::class.java.name, shadowOf(free).nextStartedActivity.component?.className)
        free.finish()

        // A yearly subscription for this session's sid makes the next start premium; the free
        // screen is finished first.
        StubServer.subscribe(Settings.sid, "YEARLY")
        val main = startMain()
        val page = main.page()
        page.findViewById<View>(R.id.txt_total).performClick()
        // Tapping the total switches Settings away from market prices.
        assertTrue(!Settings.isMarketPrice())
        // The percent area turns on taxes for the portfolio, and the wait checks both the saved
        // hasFee on the backend and the page's tax label.
        page.findViewById<View>(R.id.layout_percent).performClick()
        // both outlast the reload that follows
        waitUntil("taxes shown") { firstPortfolio().settings?.hasFee == true && page.findViewById<TextView>(R.id.txt_tax).text == "After taxes" }
        assertTrue(!Settings.isMarketPrice())
    }

    @Test
    fun unreachableBackendShowsTheCachedPortfolioWithARetryThatReloads() {
        startMain().finish()    // the profile is cached
        buy(pfId, 7, 3f, 60.0)  // Rhein Chemie, bought elsewhere
        // The sid is kept so it can be restored; with it replaced, backend calls are expected to
        // fail and the screen falls back to its cache.
        val sid = Settings.sid
        Settings.sid = "expired"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("offline") { main.isOffline }
        // Only the four cached holdings show, because the fifth was bought on the backend after
        // caching; sharing is hidden while offline.
        assertEquals(4, main.rows().size)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.btn_share).visibility)
        // The sid is restored before Retry is tapped, so the reload succeeds and shows all five
        // holdings.
        Settings.sid = sid
        val snack = main.findViewById<View>(com.google.android.material.R.id.snackbar_action)
        assertEquals("Retry", (snack as TextView).text.toString())
        snack.performClick()
        waitUntil("reloaded") { !main.isOffline && main.rows().size == 5 }
    }
}
