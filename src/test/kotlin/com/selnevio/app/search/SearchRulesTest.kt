/*
 * Checks the rules CompaniesActivity applies to its first query, sort options, filter sheet, named
 * screeners, payment month, ISIN display, custom items and refused requests. Tests write Settings
 * before openSearch wherever the screen reads them on start. They then drive the filter sheet and
 * sort popup through the helpers below and those shared with SearchJobsTest. Results are awaited
 * with idleUntil against the seeded backend. settle runs before a change of sort so older replies
 * cannot land on top.
 */
package com.selnevio.app.search

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.Backend
import com.selnevio.app.R
import com.selnevio.app.activities.CompaniesActivity
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.Screener
import com.selnevio.app.fragments.AddScreenerDialog
import com.selnevio.app.fragments.AssetFilterType
import com.selnevio.app.fragments.ExchangeFilterType
import com.selnevio.app.fragments.FilterDialog
import com.selnevio.app.fragments.RequestItemDialog
import com.selnevio.app.fragments.ScreenerDialog
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.selnevio.stubserver.StubServer
import com.google.android.material.chip.ChipGroup
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchRulesTest {

    /** Seeded assets that pay in May. */
    private val mayPayers = listOf("Northwind Energy 2031", "Rhein Chemie", "Volga Bank")

    @Before
    fun setUp() = Backend.begin()

    /**
     * single fails if the sheet is missing or open twice, so every call also checks that exactly
     * one FilterDialog is showing.
     */
    private fun openFilter(a: CompaniesActivity): View {
        a.findViewById<View>(R.id.filter).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return a.supportFragmentManager.fragments.filterIsInstance<FilterDialog>().single().requireView()
    }

    /**
     * Each call taps the sort button again and returns the newest popup's content, so two calls
     * inspect two popups.
     */
    private fun popup(a: CompaniesActivity): View {
        a.findViewById<View>(R.id.btn_sort).performClick()
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
    }

    @Test
    fun firstQueryPrefersTheCompanyNameThenTheSearchTextThenTheMonth() {
        // company_name wins over search_txt when both are given.
        assertEquals("Thames", openSearch("company_name" to "Thames", "search_txt" to "Volga").searchBox.query.toString())
        assertEquals("Volga", openSearch("search_txt" to "Volga").searchBox.query.toString())
        // The calendar passes the 15th of the month; the label is shown, but only the month filters.
        val may = Calendar.getInstance().apply { set(2025, Calendar.MAY, 15) }.timeInMillis
        val a = openSearch("month_long" to may)
        // The query shows the month and year of month_long, not the day.
        assertEquals("May 2025", a.searchBox.query.toString())
        idleUntil({ a.rows.map { it.name } }) { a.rows.map { it.name }.sorted() == mayPayers }
    }

    @Test
    fun ratingAndMaturitySortsAreForBondsOnly() {
        Settings.sortType = Enums.SortCompaniesType.RATING
        val a = openSearch()
        // Without the bond filter a rating sort falls back to yield.
        assertEquals(Enums.SortCompaniesType.YIELD, Settings.sortType)
        // Rating and maturity options are hidden from the popup in a non-bond search.
        assertEquals(View.GONE, popup(a).findViewById<View>(R.id.layout_rating).visibility)
        assertEquals(View.GONE, popup(a).findViewById<View>(R.id.layout_time).visibility)

        // With the bond filter saved before opening, three seeded bonds are listed and both
        // bond-only options show.
        Settings.currentScreener = Screener(AssetFilterType.BOND, ExchangeFilterType.All)
        val b = openSearch()
        idleUntil({ b.rows.map { it.name } }) { b.rows.size == 3 }
        settle()
        val options = popup(b)
        assertEquals(View.VISIBLE, options.findViewById<View>(R.id.layout_time).visibility)
        options.findViewById<View>(R.id.layout_rating).performClick()
        assertEquals(Enums.SortCompaniesType.RATING, Settings.sortType)
        // Ascending rating puts the best grade last.
        idleUntil({ b.rows.map { it.creditQuality } }) { b.rows.map { it.creditQuality } == listOf("BBB", "A", "AAA") }
    }

    @Test
    fun resetPutsTheDefaultFilterBack() {
        val may = Calendar.getInstance().apply { set(2025, Calendar.MAY, 15) }.timeInMillis
        // A saved screener with a yield floor and a payment month fills the sheet, and reset must
        // clear both.
        Settings.currentScreener = Screener(AssetFilterType.BOND, ExchangeFilterType.RU, yieldFrom = 2.0, paymentMonth = may)
        val a = openSearch()
        val v = openFilter(a)
        // A yield of 2.0 is shown as 2, without the decimal part.
        assertEquals("2", v.findViewById<EditText>(R.id.yield_from).text.toString())
        v.findViewById<View>(R.id.btn_default).performClick()
        // Reset writes the default screener to Settings immediately, before any save.
        assertEquals(Screener(AssetFilterType.All, ExchangeFilterType.All), Settings.currentScreener)
        assertEquals("", v.findViewById<EditText>(R.id.yield_from).text.toString())
        assertEquals(Formatter.incomeFilterType(AssetFilterType.All), v.findViewById<TextView>(R.id.tv_asset).text)
        // The date label goes back to any date.
        assertEquals(a.getString(R.string.any_date), v.findViewById<TextView>(R.id.txt_date).text.toString())
        v.findViewById<View>(R.id.btn_save).performClick()
        // Saving after a reset keeps the payment month cleared.
        assertNull(Settings.currentScreener.paymentMonth)
    }

    @Test
    fun closingTheFilterSheetsBeforeTheirSectorsComeShowsNoError() {
        val a = openSearch()
        val fm = a.supportFragmentManager
        val error = { a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) }
        // Opens a sheet and closes it while its sectors are on their way (the stand-in answers
        // under its own lock, so holding it keeps them back), then lets them come.
        fun closeBeforeTheSectors(open: () -> Unit, sheet: () -> DialogFragment) {
            // With the cached sectors emptied, the sheet has to ask for them again; the wait below
            // sees the cache refilled.
            DataCache.sectors = arrayListOf()
            synchronized(StubServer) {
                open()
                sheet().dismiss()
                // Runs the dismissal to completion while the lock is held, so the sheet is gone
                // before its sectors can arrive.
                fm.executePendingTransactions()
            }
            // Outside the lock the reply comes through and refills the cache, and the closed sheet
            // must take it without complaint.
            idleUntil { DataCache.sectors.isNotEmpty() }
            settle()
            // A snackbar text view here would mean the late reply was shown as an error.
            assertNull(error())
        }
        // Runs first for the filter sheet itself, then for the add-screener sheet opened from the
        // screener list.
        closeBeforeTheSectors({ openFilter(a) }) { fm.fragments.filterIsInstance<FilterDialog>().single() }

        openFilter(a).findViewById<View>(R.id.btn_screener).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val screeners = fm.fragments.filterIsInstance<ScreenerDialog>().single()
        closeBeforeTheSectors({
            screeners.requireView().findViewById<View>(R.id.add_screener).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }) { fm.fragments.filterIsInstance<AddScreenerDialog>().single() }
    }

    @Test
    fun namedScreenersAreAddedAppliedAndDeleted() {
        val a = openSearch()
        val filter = openFilter(a)
        filter.findViewById<View>(R.id.btn_screener).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val screeners = a.supportFragmentManager.fragments.filterIsInstance<ScreenerDialog>().single()
        screeners.requireView().findViewById<View>(R.id.add_screener).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val v = a.supportFragmentManager.fragments.filterIsInstance<AddScreenerDialog>().single().requireView()
        // Waiting for the chips lets the add sheet finish loading its sectors before its fields
        // are filled.
        idleUntil({ "sector chips" }) { v.findViewById<ChipGroup>(R.id.sectors).childCount > 0 }
        v.findViewById<EditText>(R.id.screener_name).setText("Cash")
        // Asset type and exchange have to be picked first.
        v.findViewById<View>(R.id.btn_add).performClick()
        // The refused add leaves the saved list empty.
        assertTrue(Settings.screenersList.isEmpty())
        pickInAlert(v.findViewById(R.id.btn_asset), R.id.currencies)
        // The exchange picker also uses R.id.currencies for its currency choice.
        pickInAlert(v.findViewById(R.id.btn_exchanges), R.id.currencies)
        v.findViewById<View>(R.id.btn_add).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The saved screener carries the picked type and exchange and the name, with no sectors
        // and isIsin false.
        assertEquals(listOf(Screener(AssetFilterType.CURRENCY, ExchangeFilterType.CURRENCY, sectorList = arrayListOf(),
            name = "Cash", isIsin = false)), Settings.screenersList)

        val list = screeners.requireView().findViewById<RecyclerView>(R.id.recycler_screeners)
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // Tapping a saved screener applies it to the open filter sheet, whose asset label switches
        // to currencies.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Formatter.incomeFilterType(AssetFilterType.CURRENCY), filter.findViewById<TextView>(R.id.tv_asset).text)

        filter.findViewById<View>(R.id.btn_screener).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // single here also proves that the tap above closed the first screener list.
        val again = a.supportFragmentManager.fragments.filterIsInstance<ScreenerDialog>().single()
        val rows = again.requireView().findViewById<RecyclerView>(R.id.recycler_screeners)
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        // The delete button removes the screener from Settings and from the list at once, with no
        // idle in between.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.del).performClick()
        assertTrue(Settings.screenersList.isEmpty())
        assertEquals(0, rows.adapter!!.itemCount)
    }

    @Test
    fun paymentMonthFromTheFilterNarrowsTheSearch() {
        val a = openSearch()
        idleUntil({ a.rows.map { it.name } }) { a.rows.size == seededCount }
        settle()
        val v = openFilter(a)
        v.findViewById<View>(R.id.btn_show_date).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The day picked is 1; only the month and year matter, as the label below shows.
        picker.updateDate(2025, Calendar.MAY, 1)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The sheet labels a picked month as a two-digit month, a slash and the year.
        assertEquals("05/2025", v.findViewById<TextView>(R.id.txt_date).text)
        v.findViewById<View>(R.id.btn_save).performClick()
        // Gives the same May payers as the month_long search.
        idleUntil({ a.rows.map { it.name } }) { a.rows.map { it.name }.sorted() == mayPayers }
    }

    @Test
    fun isinFilterShowsIsinsAndMarksTheFirstAssetOfOtherExchanges() {
        // Saved before opening: all asset types on the WW exchange, with ISINs shown in place of
        // names.
        Settings.currentScreener = Screener(AssetFilterType.All, ExchangeFilterType.WW, isIsin = true)
        // energ matches three seeded names by part of the name and regardless of case.
        val a = openSearch("company_name" to "energ")
        idleUntil({ a.rows.map { it.name } }) { a.rows.size == 3 }
        // Rows of the chosen exchange come first, then those of other exchanges.
        assertEquals(listOf("WW", "WW", "PL"), a.rows.map { it.market })
        val list = a.findViewById<RecyclerView>(R.id.recycler_items)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val row = { i: Int -> list.findViewHolderForAdapterPosition(i)!!.itemView }
        assertEquals(a.rows[0].isin, row(0).findViewById<TextView>(R.id.text_name).text)
        // Only the first row of another exchange shows the another_market heading; row 1 is still
        // on WW.
        assertEquals(View.GONE, row(1).findViewById<View>(R.id.another_market).visibility)
        assertEquals(View.VISIBLE, row(2).findViewById<View>(R.id.another_market).visibility)
    }

    @Test
    fun customAssetWithoutPremiumOpensThePaywall() {
        // premiumPurchased is not set here, unlike in the premium custom-asset test.
        val a = openSearch("company_name" to "Acme")
        a.findViewById<View>(R.id.add_custom_item).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(PremiumActivity::class.java.name, next.component!!.className)
        // The paywall is told that the custom-item path opened it.
        assertEquals("custom_item", next.getStringExtra("from"))
        // The search stays open behind the paywall.
        assertFalse(a.isFinishing)
    }

    @Test
    fun aRequestTheBackendRefusesSaysSo() {
        // The stub server refuses this session id, so the request fails.
        Settings.sid = "expired"
        val a = openSearch("company_name" to "Acme")
        a.findViewById<View>(R.id.request_active).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = a.supportFragmentManager.fragments.filterIsInstance<RequestItemDialog>().single()
        dialog.requireView().findViewById<View>(R.id.btn_send).performClick()
        val error = a.getString(R.string.error_connection)
        // The failure is reported with the connection-error toast.
        idleUntil({ "toast" }) { ShadowToast.getTextOfLatestToast() == error }
    }
}
