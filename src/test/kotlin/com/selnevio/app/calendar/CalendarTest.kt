/*
 * Drives the calendar screen of MainActivity under Robolectric. Each test buys holdings through
 * the inherited helpers, starts the activity, switches to the calendar tab and reads what
 * ChartsFragment renders. The helpers resolve the fragment afresh on every call and pull the
 * current year's RecyclerView out of the pager adapter. They also flatten the bar chart's stacked
 * entries into rounded lists, so assertions compare plain numbers and strings. Rows are found by
 * adapter position counted from the month headers, and each must be scrolled into view before its
 * holder exists. Backend calls through api confirm what the screen actually saved.
 */
package com.selnevio.app.calendar

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarEntry
import com.selnevio.app.R
import com.selnevio.app.activities.CompaniesActivity
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Item
import com.selnevio.app.data.PayoutBody
import com.selnevio.app.data.EditDiv
import com.selnevio.app.data.CustomPayBody
import com.selnevio.app.fragments.main.ChartsFragment
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class CalendarTest : AppSteps() {

    /**
     * The pager and all the date ranges below are centred on this year.
     */
    private val year = CalendarUtils.currentYear
    private lateinit var main: MainActivity

    @Before
    fun setUp() = begin()

    /**
     * Looked up on each call rather than stored, so it reads whichever ChartsFragment the activity
     * holds at that moment. first throws while none is attached, which the asset-menu test
     * catches.
     */
    private fun charts() = main.supportFragmentManager.fragments.first { it is ChartsFragment } as ChartsFragment
    private val root get() = charts().requireView()
    private fun title() = root.v<TextView>(R.id.txt_title).text.toString()
    /**
     * The pager lists year − 2 to year + 2, so years[2] is the current year's page. Its view must
     * already be created for requireView to succeed.
     */
    private fun list() = (root.v<ViewPager>(R.id.charts_viewpager).adapter as ChartsFragment.ViewAdapter).years[2].requireView().v<RecyclerView>(R.id.recycler_calendar)
    /**
     * Each bar's stacked values, with zero segments dropped and rounded to three decimals; index 0
     * is January. For 5 × 18.5 RUB at 90 RUB a dollar: 92.5 / 90 = 1.02777…, kept as 1.028.
     */
    private fun bars() = (root.v<BarChart>(R.id.pie_chart).data.dataSets[0].entries as List<BarEntry>).map { e -> e.yVals.filter { it != 0f }.map { Math.round(it * 1000.0) / 1000.0 } }

    /** Positions of the month headers, January first, then that of the yearly payouts. */
    private fun headers() = (0 until list().adapter!!.itemCount).filter { list().adapter!!.getItemViewType(it) != R.layout.item_dividend }

    /**
     * Scrolls the position in and lets the looper run so the RecyclerView lays the row out.
     * findViewHolderForAdapterPosition only finds rows that are bound and laid out, hence the
     * non-null assertion.
     */
    private fun row(position: Int): View {
        list().scrollToPosition(position)
        idle(200)
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The names of the payouts listed under the month (1-based). */
    private fun payouts(month: Int) = (headers()[month - 1] + 1 until headers()[month])
        .map { row(it).v<TextView>(R.id.text_name).text.toString() }

    /**
     * Buys every (company id, share count) pair before the activity starts, so the first profile
     * load already holds them. The wait ends when the title shows a signed total, meaning the
     * year's payouts have arrived.
     */
    private fun open(vararg buys: Pair<Int, Float>, premium: Boolean = false): View {
        buys.forEach { buy(it.first, it.second) }
        main = startMain()
        // as a validated purchase sets it; the profile that the start loads says unpaid
        Settings.premiumPurchased = premium
        main.tab(R.id.calendar_menu_item)
        waitUntil("calendar") { title().startsWith("+") }
        return root
    }

    /**
     * A row click opens a sheet under the tag edit_dialog. The note dialog later reuses that tag,
     * so callers look the fragment up again after each click.
     */
    private fun tapPayout(position: Int): View {
        row(position).performClick()
        idle()
        return main.supportFragmentManager.findFragmentByTag("edit_dialog")!!.requireView()
    }

    /**
     * Walks the whole window's view tree depth first for Material's snackbar text view. It returns
     * the first one's text, or null when no snackbar is showing.
     */
    private fun snackbar(): String? {
        val found = ArrayList<TextView>()
        fun walk(v: View) { if (v.id == com.google.android.material.R.id.snackbar_text) found += v as TextView; (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).forEach { walk(g.getChildAt(it)) } } }
        walk(main.window.decorView)
        return found.firstOrNull()?.text?.toString()
    }

    @Test
    fun showsAPagePerYearWithStackedBarsTheTotalAndThePayoutsByMonth() {
        // Company 1 with 10 shares, company 3 with 5 shares.
        open(1 to 10f, 3 to 5f)
        val pager = root.v<ViewPager>(R.id.charts_viewpager)
        // Titles run from two years back to two years ahead, and the pager opens on the middle,
        // current year.
        assertEquals(listOf(year - 2, year - 1, year, year + 1, year + 2).map { "$it" }, (0 until 5).map { pager.adapter!!.getPageTitle(it) })
        assertEquals(2, pager.currentItem)
        // 10 × 0.65 USD a quarter, and 5 × 18.5 RUB (at 90 a dollar) in July
        assertEquals(listOf(6.5), bars()[2])
        assertEquals(listOf(1.028), bars()[6])
        assertEquals(listOf(6.5, 0.889), bars()[11])
        // 26 USD from four payouts of 6.5, plus 1.028 + 0.889 from company 3, gives 27.917, shown
        // as 27.92.
        assertEquals("+$27.92", title())
        // A month header shows only its own month's sum: March holds company 1's 6.5.
        assertEquals("+$6.5", row(headers()[2]).v<TextView>(R.id.text_total).text.toString())
        // payouts counts months from 1, unlike bars, which counts from 0.
        assertEquals(listOf("Northwind Energy"), payouts(3))
        assertEquals(listOf("Northwind Energy", "Severneft"), payouts(12))
    }

    @Test
    fun tappingAMonthsBarScrollsTheListToThatMonth() {
        open(1 to 10f, 3 to 5f, 8 to 2f)
        val chart = root.v<BarChart>(R.id.pie_chart)
        val y = chart.height / 2f
        // Scans pixel columns along the chart's middle for the first one that highlights bar index
        // 2 (March). This way the tap point does not depend on the chart's layout size.
        val x = (0 until chart.width).first { chart.getHighlightByTouchPoint(it.toFloat(), y)?.x == 2f }.toFloat()
        // A down and an up at the same point register as a tap on that bar.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        val march = headers()[2]
        // March's header is the third header; the list must scroll until it is the first visible
        // row.
        waitUntil("March on top") { (list().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == march }
    }

    @Test
    fun aPayoutsSheetExcludesItMarksItPaidEditsItsNoteAndShowsItsAssetAlone() {
        open(1 to 10f, 3 to 5f)
        // The first row after March's header is company 1's March payout.
        val nweMarch = headers()[2] + 1
        var sheet = tapPayout(nweMarch)
        // Calculate takes the payout out of the totals: 27.92 − 6.5 = 21.42, and March's bar
        // becomes empty.
        sheet.v<Button>(R.id.button_calculate_div).performClick()
        waitUntil("total without it") { title() == "+$21.42" }
        assertEquals(listOf<Double>(), bars()[2])
        // The same sheet is still used for the paid toggle; the row then shows its paid mark.
        sheet.v<Button>(R.id.button_div_edit_paid).performClick()
        waitUntil("paid") { row(nweMarch).v<View>(R.id.paid).visibility == View.VISIBLE }

        sheet.v<Button>(R.id.button_div_edit_note).performClick()
        idle()
        // The note button replaces the sheet with a dialog under the same tag, so it is looked up
        // again.
        val note = main.supportFragmentManager.findFragmentByTag("edit_dialog")!!.requireView()
        note.v<EditText>(R.id.edit_comment).setText("Reinvest")
        note.v<Button>(R.id.button_save).performClick()
        waitUntil("note") { row(nweMarch).v<TextView>(R.id.comment).text.toString() == "Reinvest" }
        // Reads the current year back from the backend, from its first to its last millisecond, so
        // all three edits are checked as saved and not only shown.
        val kept = runBlocking { api.getChart(portfolioId(), CalendarUtils.getTimestamp("01/01/$year"), CalendarUtils.getTimestamp("01/01/${year + 1}") - 1) }
            .toDividends().first { it.companyId == 1 && it.value == 10.0 }
        assertEquals(listOf(false, true, "Reinvest"), listOf(kept.showInChart, kept.isPaid, kept.note))

        sheet = tapPayout(nweMarch)
        // Restricts the calendar to the tapped payout's company. December then lists only company
        // 1, and July, where only company 3 paid, empties.
        sheet.v<Button>(R.id.button_div_for_item).performClick()
        waitUntil("Northwind alone") { payouts(12) == listOf("Northwind Energy") }
        assertEquals(listOf<String>(), payouts(7))
    }

    @Test
    fun thisYearsYearlyPayoutsAreNotShownAsPast() {
        // Company 5 has one yearly payout, listed after the thirteenth header.
        open(1 to 10f, 5 to 10f)
        val yearly = headers()[12] + 1
        assertEquals("Wisla Energia", row(yearly).v<TextView>(R.id.text_name).text.toString())
        // For a yearly payout of the current year, the row's frame stays gone, as it does not
        // count as past.
        assertEquals(View.GONE, row(yearly).v<FrameLayout>(R.id.frame).visibility)
    }

    @Test
    fun aNoteTheBackendRefusesSaysSo() {
        open(1 to 10f)
        tapPayout(headers()[2] + 1).v<Button>(R.id.button_div_edit_note).performClick()
        idle()
        val note = main.supportFragmentManager.findFragmentByTag("edit_dialog")!!.requireView()
        note.v<EditText>(R.id.edit_comment).setText("Reinvest")
        // Changed after the dialog has opened, so only the save request is refused; the screen
        // answers with the connection-error snackbar.
        Settings.sid = "expired"
        note.v<Button>(R.id.button_save).performClick()
        waitUntil("retry") { snackbar() == main.getString(R.string.error_connection) }
    }

    @Test
    fun theSwitchesCountCustomPayoutsOrNotAndOrderByPaymentOrCutOffDate() {
        // Company 2 with 4 shares, bought before its custom payout is added.
        buy(2, 4f)
        // a custom payout of 1.5 USD a share, cut off in February and paid in April
        runBlocking { api.addCustomPayment(portfolioId(), 2, CustomPayBody(listOf(PayoutBody(ms("10/02/$year"), ms("10/04/$year"), 1.5, "USD")))) }
        // Company 10 with 90 units. Company 2's custom payout adds 4 × 1.5 = 6 USD, so the title
        // drops from 95.6 to 89.6 once custom payouts are switched off.
        open(10 to 90f)
        assertEquals("+$95.6", title())
        assertEquals(listOf("Cloudex Systems"), payouts(4))
        root.v<View>(R.id.sw_custom_pay).performClick()
        waitUntil("custom left out") { title() == "+$89.6" }
        // April (index 3) held only the custom payout.
        assertEquals(listOf<Double>(), bars()[3])

        // Switching to cut-off dates makes February list company 10 and then company 2, leaves
        // March empty, and relabels the button.
        root.v<FrameLayout>(R.id.btn_date_calendar).performClick()
        waitUntil("cut-off order") { payouts(2).size == 2 }
        assertEquals(listOf("Volga Bank BO-3", "Cloudex Systems"), payouts(2))
        assertEquals(main.getString(R.string.sort_by_cut_off), root.v<TextView>(R.id.tv_date_calendar).text.toString())
        assertEquals(listOf<String>(), payouts(3))
    }

    /**
     * Parses dd/MM/yyyy at local midnight and adds 12 hours. The instant therefore stays on the
     * same calendar day in any zone within 12 hours of the parser's.
     */
    private fun ms(date: String) = SimpleDateFormat("dd/MM/yyyy").parse(date)!!.time + 12 * 3600000

    @Test
    fun aMonthsPlusOpensTheAssetSearchForThatMonth() {
        open(1 to 10f)
        // The plus button on March's header starts CompaniesActivity, with month_long set to local
        // midnight of 15 March.
        row(headers()[2]).v<View>(R.id.btn_show_month).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(CompaniesActivity::class.java.name, next.component!!.className)
        assertEquals(SimpleDateFormat("dd/MM/yyyy").parse("15/03/$year")!!.time, next.getLongExtra("month_long", 0))
    }

    @Test
    fun sharingSavesTheChartAndSharesItWithThePortfoliosCode() {
        // With the storage permission granted, sharing saves the picture without asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // the device's media store: Robolectric's first insert gets id 1
        val picture = java.io.ByteArrayOutputStream()
        val saved = android.net.Uri.parse("${android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerOutputStream(saved, picture)
        open(1 to 10f)
        root.v<View>(R.id.share).performClick()
        var chooser: Intent? = null
        // nextStartedActivity hands out each started intent only once. A chooser already seen is
        // therefore kept while later polls return null or other intents.
        waitUntil("chooser") { chooser = shadowOf(main).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER } ?: chooser; chooser != null }
        // The chart image was written to the registered stream.
        assertTrue(picture.size() > 0)
        val share = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text must carry the refCode the backend returns for sharing this portfolio.
        val code = runBlocking { api.sharePortfolio(portfolioId()) }.refCode!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))
        assertEquals("image/jpg", share.type)
        assertEquals(saved, share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun withoutTheStoragePermissionSharingSaysSo() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        open(1 to 10f)
        root.v<View>(R.id.share_toolbar).performClick()
        idle()
        // The activity asked for the permission; the test answers that request as denied, in place
        // of the system dialog.
        val asked = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitUntil("snackbar") { snackbar() == main.getString(R.string.share_graph_need_permission) }
        // Drains every started intent until none is left and checks that none of them was a
        // chooser.
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.none { it.action == Intent.ACTION_CHOOSER })
    }

    @Test
    fun theAssetMenuOpensTheCalendarForOneCompany() {
        buy(1, 10f)
        buy(3, 5f)
        // Started directly, so the calendar is reached through the asset row's menu and not the
        // bottom tab.
        main = startMain()
        val assets = main.findViewById<RecyclerView>(R.id.assets_rv)
        // Among the laid-out asset rows, picks the one whose name text matches company 1.
        val nwe = (0 until assets.childCount).map { assets.getChildAt(it) }.first { it.findViewById<TextView>(R.id.asset_name_txt)?.text == "Northwind Energy" }
        nwe.v<View>(R.id.item_menu).performClick()
        idle()
        main.supportFragmentManager.findFragmentByTag("edit_dialog")!!.requireView().v<Button>(R.id.calendar_for_item).performClick()
        // runCatching covers polls made before ChartsFragment or its list exists, when the lookups
        // throw.
        waitUntil("calendar of Northwind") { runCatching { payouts(12) == listOf("Northwind Energy") }.getOrDefault(false) }
        // the year's cached payouts, which the analytics screen reads, keep the other companies
        assertTrue(DataCache.getAllDividendsAsList(CalendarUtils.getTimestamp("01/01/$year")).any { it.companyId == 3 })
        // Opening the calendar from the menu also selects the calendar item in the bottom
        // navigation.
        assertEquals(R.id.calendar_menu_item, main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        // July held only company 3's payout, which the single-company view leaves out.
        assertEquals(listOf<Double>(), bars()[6])
    }

    @Test
    fun whenTheBackendFailsTheCachedCalendarShowsWithARetry() {
        open(1 to 10f)
        // Saved so the working session can be restored before the retry.
        val sid = Settings.sid
        Settings.sid = "expired"
        val pager = root.v<ViewPager>(R.id.charts_viewpager)
        // Paging away and back makes the current year reload under the refused session.
        pager.currentItem = 3
        idle()
        pager.currentItem = 2
        waitUntil("retry") { snackbar() == main.getString(R.string.error_connection) }
        // With the request refused, the cached year still shows: 4 × 6.5 = 26.
        waitUntil("cached total") { title() == "+$26" }
        assertEquals(listOf("Northwind Energy"), payouts(3))
        Settings.sid = sid
        val since = CalendarUtils.getTimestamp("01/01/$year")
        val march = runBlocking { api.getChart(portfolioId(), since, CalendarUtils.getTimestamp("01/01/${year + 1}") - 1) }.toDividends().first()
        // Changes the backend's data while the session is valid again. The retried fetch must then
        // show 26 − 6.5 = 19.5 instead of the cached total.
        runBlocking { api.setDivInfo(EditDiv(1, march.date.toEpochMilli(), "", null, false, false), portfolioId(), since, since + 1) }
        // The snackbar's action button carries the repeat label and triggers the refetch.
        val retry = main.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)
        assertEquals(main.getString(R.string.repeat), retry.text.toString())
        retry.performClick()
        waitUntil("refetched") { title() == "+$19.5" }
    }

    @Test
    fun markingAPayoutOfAnotherPortfolioPaidMarksItThere() {
        // Creates a second portfolio, reloads the profile, and takes the portfolio that is neither
        // the total one nor the current one.
        val other = runBlocking { Web.createPortfolio("Second"); Web.requestProfile() }.let { DataCache.allPortfolios.first { !it.isTotal && it.id != DataCache.currentPortfolioId }.id }
        // Company 1, bought about two years back, so this year's payouts fall on shares already
        // held.
        runBlocking { api.addItem(other, Item(1, 10.0, 10f, null, false, System.currentTimeMillis() - 2L * 366 * 86400000, null)) }
        val since = CalendarUtils.getTimestamp("01/01/$year")
        val to = CalendarUtils.getTimestamp("01/01/${year + 1}") - 1
        fun payout() = runBlocking { api.getChart(other, since, to) }.toDividends().first { it.companyId == 1 }
        // Marks the payout paid in a portfolio that is not current. Both the backend and that
        // portfolio's cached payouts must then show it paid.
        runBlocking { Web.setDivInfoToDividend(other, payout().apply { isPaid = true }, since, to) }
        assertEquals(true, payout().isPaid)
        assertTrue(DataCache.dividendsData.single { it.id == other }.dividends.values.flatten().any { it.companyId == 1 && it.isPaid == true })
    }

    @Test
    fun totalsAreLessTaxWhereTaxesAreOn() {
        runBlocking { api.setPortfolioCurrency(portfolioId(), com.selnevio.app.data.Settings("USD", 13, true, true)) }
        // Premium is needed for the portfolio's 13% tax to count.
        open(1 to 10f, premium = true)
        // 26 × 0.87 = 22.62 USD; the title appends the tax rate.
        assertEquals("+$22.62 (-13%)", title())
        // 6.5 × 0.87 = 5.655 on the bar, rounded to 5.66 on the month header.
        assertEquals(listOf(5.655), bars()[2])
        assertEquals("+$5.66 (-13%)", row(headers()[2]).v<TextView>(R.id.text_total).text.toString())
    }

    @Test
    fun changingAPayoutsAmountNeedsPremium() {
        open(1 to 10f)
        val nweMarch = headers()[2] + 1
        // Opens the payout's sheet, types a new amount and saves.
        fun change(to: String) = tapPayout(nweMarch).apply { v<EditText>(R.id.edit_amount).setText(to); v<Button>(R.id.button_save).performClick() }
        change("20")
        // Without premium, saving opens PremiumActivity and the bar keeps 6.5.
        assertEquals(PremiumActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(listOf(6.5), bars()[2])
        Settings.premiumPurchased = true
        change("20")
        // With premium the new amount counts: 20 × 0.65 = 13.
        waitUntil("new amount") { bars()[2] == listOf(13.0) }
    }
}
