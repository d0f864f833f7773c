/*
 * Exercises CompaniesActivity, the asset search, against the backend that Backend.begin starts
 * before each test. openSearch launches the screen with the extras its callers pass. rows and
 * searchBox read the list and the query, while idleUntil and settle pump the main looper as
 * searches answer on background threads. Tests wait for the first page (seededCount rows) and
 * settle before acting, so a stale reply cannot overwrite the result they then check. Pickers
 * return the chosen Company as Gson JSON in the result Intent.
 */
package com.selnevio.app.search

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.Backend
import com.selnevio.app.R
import com.selnevio.app.SelneVioApp
import com.selnevio.app.activities.CompaniesActivity
import com.selnevio.app.adapters.CompaniesAdapter
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Company
import com.selnevio.app.data.ProposedStockData
import com.selnevio.app.fragments.AssetFilterType
import com.selnevio.app.fragments.ExchangeFilterType
import com.selnevio.app.fragments.FilterDialog
import com.selnevio.app.fragments.RequestItemDialog
import com.selnevio.app.utils.Settings
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import net.cachapa.expandablelayout.ExpandableLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Test helpers shared by the search tests: start the screen as its callers do, wait for the backend. */
fun idleUntil(what: () -> Any = { "condition" }, cond: () -> Boolean) {
    // 15-second limit. The loop exits when cond holds or time runs out. The final assertTrue
    // builds its message from what() only then, so the message reflects the state at failure.
    val end = System.currentTimeMillis() + 15000
    while (!cond() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
    }
    assertTrue(what().toString(), cond())
}

/** Lets searches started together all come back, so a late reply cannot replace the one awaited next. */
fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

fun openSearch(vararg extras: Pair<String, Any>): CompaniesActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), CompaniesActivity::class.java)
    // Long extras such as month_long keep their type. Anything else is stored as its string form,
    // so Ints and Booleans arrive as Strings.
    extras.forEach { (k, v) -> if (v is Long) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
    // setup runs create, start and resume and makes the activity visible, so its views and toolbar
    // menu exist when this returns.
    return Robolectric.buildActivity(CompaniesActivity::class.java, intent).setup().get()
}

/**
 * Reads the adapter's live list, which changes as replies arrive. Callers poll it rather than keep
 * it.
 */
val CompaniesActivity.rows: List<Company>
    get() = (findViewById<RecyclerView>(R.id.recycler_items).adapter as CompaniesAdapter).companies

val CompaniesActivity.searchBox: SearchView
    get() = findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView

fun CompaniesActivity.tapRow(position: Int) {
    val list = findViewById<RecyclerView>(R.id.recycler_items)
    // Under Robolectric a RecyclerView has no size until it is measured and laid out.
    // findViewHolderForAdapterPosition returns null for rows without a bound holder.
    list.measure(0, 0); list.layout(0, 0, 1000, 2000)
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

/**
 * Row count of the unfiltered search against the seeded backend. Tests treat reaching it as the
 * first page having arrived.
 */
val seededCount = 16

@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {

    /**
     * Runs before each test. Tests that need a cached profile request it themselves, as the
     * recommendation tests do.
     */
    @Before
    fun setUp() = Backend.begin()

    @Test
    fun searchingByNameListsTheMatchingAssets() {
        // NewsFragment and WebActivity open the search with the company's name.
        val a = openSearch("company_name" to "Volga")
        // Volga matches two seeded names. Comparing the sorted names keeps the check independent
        // of the sort order.
        idleUntil({ "first query " + a.rows.map { it.name } }) { a.rows.map { it.name }.sorted() == listOf("Volga Bank", "Volga Bank BO-3") }
        assertEquals("Volga", a.searchBox.query.toString())
        settle()
        // submit is false, so the search follows the text change itself. The lower-case query
        // still finds the Northwind assets.
        a.searchBox.setQuery("northwind", false)
        idleUntil({ "typed query" }) { a.rows.map { it.name }.sorted() == listOf("Northwind Energy", "Northwind Energy 2031") }
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        // most popular first, so the first row is no currency
        Settings.isAscending = false
        val a = openSearch()
        idleUntil({ a.rows.map { it.name } }) { a.rows.size == seededCount }
        settle()
        // Scrolling to the last seeded row is what asks for the next page.
        a.findViewById<RecyclerView>(R.id.recycler_items).smoothScrollToPosition(seededCount - 1)
        // The page at offset 100 came back and was appended (empty): nothing lost, nothing repeated.
        idleUntil({ "next page" }) { a.count == 100 && a.isUpdated }
        assertEquals(seededCount, a.rows.size)
        // With no exchange chosen, no row heads the other exchanges, also when the first is bound again.
        val list = a.findViewById<RecyclerView>(R.id.recycler_items)
        // notifyItemChanged followed by a fresh measure and layout rebinds row 0. The marker check
        // therefore covers a rebound holder, not only the first bind.
        list.adapter!!.notifyItemChanged(0); list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.another_market).visibility)
    }

    @Test
    fun sortPopupSortsByTheChosenOptionAndRetapFlipsTheOrder() {
        val a = openSearch()
        idleUntil({ a.rows.map { it.name } }) { a.rows.size == seededCount }
        settle()
        a.findViewById<View>(R.id.btn_sort).performClick()
        // The sort options live in a PopupWindow, reached through the application shadow's latest
        // popup.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        popup.findViewById<View>(R.id.layout_name).performClick()
        assertEquals(Enums.SortCompaniesType.NAME, Settings.sortType)
        // The direction is read after the tap because choosing a new option may set it. The
        // expected order follows whatever direction it became.
        val ascending = Settings.isAscending
        // Taken before the re-sort, since a name sort only reorders the same sixteen rows.
        val names = a.rows.map { it.name }.sorted()
        idleUntil({ "sorted by name" }) { a.rows.map { it.name } == if (ascending) names else names.reversed() }
        settle()
        // Tapping the same option again flips the direction, and the list must come back reversed.
        popup.findViewById<View>(R.id.layout_name).performClick()
        assertEquals(!ascending, Settings.isAscending)
        idleUntil({ "order flipped" }) { a.rows.map { it.name } == if (ascending) names.reversed() else names }
    }

    @Test
    fun filterDialogNarrowsByTypeExchangeAndSectorAndSaves() {
        val a = openSearch()
        idleUntil({ a.rows.map { it.name } }) { a.rows.size == seededCount }
        settle()
        a.findViewById<View>(R.id.filter).performClick()
        // Idling runs the fragment transaction that shows FilterDialog under the new_dialog tag.
        shadowOf(Looper.getMainLooper()).idle()
        val v = (a.supportFragmentManager.findFragmentByTag("new_dialog") as FilterDialog).requireView()
        pickInAlert(v.findViewById(R.id.btn_asset), R.id.bonds)
        pickInAlert(v.findViewById(R.id.btn_exchanges), R.id.ru)
        val sectors = v.findViewById<ChipGroup>(R.id.sectors)
        // Sector chips are filled from a reply, so the test waits for them before picking Finance.
        idleUntil({ "sector chips" }) { sectors.childCount > 0 }
        (0 until sectors.childCount).map { sectors.getChildAt(it) as Chip }.first { it.text == "Finance" }.performClick()
        v.findViewById<EditText>(R.id.yield_from).setText("1")
        // Saving writes the screener to Settings.currentScreener, checked below, and the results
        // then narrow.
        v.findViewById<View>(R.id.btn_save).performClick()

        val saved = Settings.currentScreener
        assertEquals(AssetFilterType.BOND, saved.type)
        assertEquals(ExchangeFilterType.RU, saved.market)
        assertEquals(1.0, saved.yieldFrom!!, 0.0)
        // Bonds on the RU exchange in Finance with a yield of at least 1 leave a single seeded
        // asset.
        idleUntil({ "narrowed" }) { a.rows.map { it.name } == listOf("Volga Bank BO-3") }
        // Once the non-default filter is saved, the red point shows.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.red_point).visibility)
    }

    @Test
    fun recommendationsShowExpandAndATapPicksOne() {
        // The profile is cached before the screen opens, unlike in the plain search tests. The
        // recommendation button is awaited only after this.
        runBlocking { Web.requestProfile() }
        val a = openSearch()
        val button = a.findViewById<View>(R.id.btn_recommendation)
        idleUntil({ "recommendations" }) { button.visibility == View.VISIBLE }
        val picker = a.findViewById<RecyclerView>(R.id.picker)
        assertTrue(picker.adapter!!.itemCount > 0)
        button.performClick()
        // The tap expands the recommendations panel without waiting for the looper.
        assertTrue(a.findViewById<ExpandableLayout>(R.id.extras_rec).isExpanded)
        shadowOf(Looper.getMainLooper()).idle()
        // Laid out 500 px tall so the picker binds its first holder before the tap.
        picker.measure(0, 0); picker.layout(0, 0, 1000, 500)
        picker.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
        // The picked recommendation comes back as Gson JSON in the item extra. A positive yield
        // shows its data came through the parse.
        assertTrue(Gson().fromJson(shadowOf(a).resultIntent.getStringExtra("item"), Company::class.java).yield > 0)
    }

    @Test
    fun anEmptyRatingShowsNoRatingInTheResultsOrTheRecommendations() {
        runBlocking { Web.requestProfile() }
        val a = openSearch()
        idleUntil({ a.rows.map { it.name } }) { a.rows.size == seededCount }
        idleUntil({ "recommendations" }) { a.findViewById<View>(R.id.btn_recommendation).visibility == View.VISIBLE }
        val results = a.findViewById<RecyclerView>(R.id.recycler_items).adapter as CompaniesAdapter
        // Blanks the first row's rating in the results and in the recommendations, where the
        // Company sits under data. Both lists are then rebound.
        results.companies[0] = results.companies[0].copy(creditQuality = "")
        a.recomAdapter.companies[0] = a.recomAdapter.companies[0].let { it.copy(data = it.data.copy(creditQuality = "")) }
        for (id in listOf(R.id.recycler_items, R.id.picker)) {
            val list = a.findViewById<RecyclerView>(id)
            list.adapter!!.notifyItemChanged(0)
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            // An empty creditQuality must hide the rating view in both adapters.
            assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rating).visibility)
        }
    }

    @Test
    fun pickingAnAssetReturnsItToTheMainScreen() {
        // Thames matches one seeded asset, so row 0 is the only candidate.
        val a = openSearch("company_name" to "Thames")
        idleUntil({ a.rows.map { it.name } }) { a.rows.size == 1 }
        a.tapRow(0)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val result = shadowOf(a).resultIntent
        // The default is true, so reading false proves the extra was written.
        assertFalse(result.getBooleanExtra("isCustom", true))
        // The search text returned is the query the screen was opened with.
        assertEquals("Thames", result.getStringExtra("search_text"))
        assertEquals("GB00000TMST6", Gson().fromJson(result.getStringExtra("item"), Company::class.java).isin)
    }

    @Test
    fun customAssetWithPremiumReturnsItsName() {
        // A validated purchase stores this flag.
        Settings.premiumPurchased = true
        val a = openSearch("company_name" to "Acme")
        // No result is awaited; the custom-item button works from the query alone.
        a.findViewById<View>(R.id.add_custom_item).performClick()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(shadowOf(a).resultIntent.getBooleanExtra("isCustom", false))
        assertEquals("Acme", shadowOf(a).resultIntent.getStringExtra("custom_name"))
    }

    @Test
    fun askingForAMissingAssetSendsTheRequestAndSaysSo() {
        val a = openSearch("company_name" to "Acme Mining")
        // Acme Mining matches nothing, so the empty-search panel with its request button appears.
        idleUntil { a.rows.isEmpty() && a.findViewById<View>(R.id.empty_search).visibility == View.VISIBLE }
        a.findViewById<View>(R.id.request_active).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = a.supportFragmentManager.findFragmentByTag("new_dialog") as RequestItemDialog
        // The request dialog starts filled with the current query.
        assertEquals("Acme Mining", dialog.requireView().findViewById<EditText>(R.id.edit_name).text.toString())
        dialog.requireView().findViewById<View>(R.id.btn_send).performClick()
        val sent = a.getString(R.string.request_item_sent)
        idleUntil({ "toast" }) { ShadowToast.getTextOfLatestToast() == sent }
        // The backend keeps the user's proposals and answers with all of them.
        val held = runBlocking { SelneVioApp.instance.api.sendRequestItem(ProposedStockData("other")) }
        assertEquals(listOf("Acme Mining", "other"), held.map { it.stockName })
    }

}

/** Opens an asset-type or exchange picker and confirms the given choice. */
fun pickInAlert(button: View, radio: Int) {
    button.performClick()
    val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    // The checked radio button is the choice the picker reads when its positive button is pressed.
    alert.findViewById<RadioButton>(radio).isChecked = true
    alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Idles so the choice reaches the dialog's labels and state before the caller goes on.
    shadowOf(Looper.getMainLooper()).idle()
}
