/*
 * Drives the asset screen end to end under Robolectric against a stub backend, checking both what
 * the UI shows and what the backend then holds. Each test begins a backend session, puts holdings
 * in through the API and opens AssetActivity with the extras its callers pass. It then clicks
 * through pages and dialogs. The main looper is pumped so posted UI work runs, and waitFor also
 * sleeps in real time because requests finish on other threads. held reads the profile straight
 * from the API, past DataCache, so assertions see backend state rather than the screen's cache.
 * Settings and DataCache are process-wide and some tests change them (premium flag, limits, sid)
 * before opening a screen.
 */
package com.selnevio.app.asset

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.selnevio.app.Backend
import com.selnevio.app.R
import com.selnevio.app.SelneVioApp
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.activities.asset.AssetActivity
import com.selnevio.app.activities.asset.CommentsItemFragment
import com.selnevio.app.activities.asset.DetailsItemFragment
import com.selnevio.app.activities.asset.HistoryItemFragment
import com.selnevio.app.activities.asset.ReviewItemFragment
import com.selnevio.app.activities.asset.SettingsItemFragment
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Asset
import com.selnevio.app.data.AssetSettings
import com.selnevio.app.data.Company
import com.selnevio.app.data.HistoryReaction
import com.selnevio.app.data.Tag
import com.selnevio.app.extensions.currentPrice
import com.selnevio.app.fragments.AddCustomPayoutDialog
import com.selnevio.app.fragments.AddHistoryDialog
import com.selnevio.app.fragments.AddTagDialog
import com.selnevio.app.fragments.MenuMessageDialog
import com.selnevio.app.fragments.MenuSpamDialog
import com.selnevio.app.fragments.NoteDialog
import com.selnevio.app.fragments.NoteItemDialog
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Settings
import com.selnevio.stubserver.StubServer
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AssetScreenTest {
    /**
     * Id of the current portfolio, read once the profile is loaded in setUp; hold, held and the
     * settings tests all scope to it.
     */
    private var pid = -1

    @Before
    fun setUp() {
        // The session is begun before the profile request, so the request and every later call go
        // to the new session.
        Backend.begin()
        // Loading the profile fills DataCache, which must happen before currentPortfolioId is read
        // on the next line.
        runBlocking { Web.requestProfile() }
        pid = DataCache.currentPortfolioId
    }

    /** A snack left showing holds Material's SnackbarManager, which outlives the test, and would keep the next test's snacks queued. */
    @After
    fun letSnacksEnd() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

    /**
     * Runs main-looper tasks that are due now or within the next 20 ms of looper time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /**
     * Polls cond, idling the looper between checks so callbacks posted by background requests run.
     * The real 10 ms sleep lets those threads progress. A cond already true returns at once
     * without pumping the looper, and after 60 s of wall-clock time the test fails with the given
     * label.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!cond()) {
            if (System.currentTimeMillis() > deadline) fail("timed out: $what")
            idle()
            Thread.sleep(10)
        }
    }

    /**
     * Takes the first search hit for the name; an empty result makes first() throw.
     */
    private fun company(name: String): Company = runBlocking { SelneVioApp.instance.api.getSearchItems(name = name).assets.first() }

    /** Puts count units of the company into the current portfolio, as the add screen does. */
    private fun hold(name: String, count: Float = 10f): Asset = runBlocking {
        val c = company(name)
        // Adds the holding through the same call the add screen uses, in portfolio pid.
        Web.addItem(c, null, count, pid, null, true, null, null)
        // Reloads the profile so DataCache holds the new asset; without it the lookup below finds
        // nothing and !! throws.
        Web.requestProfile()
        DataCache.getAssetById(c.id)!!
    }

    /** What the backend holds now, read past the app's cache. */
    private fun held(companyId: Int): Asset? = runBlocking {
        // Null when the company is not held in portfolio pid; first() throws if pid itself is
        // missing from the profile.
        SelneVioApp.instance.api.getProfile().portfolios.first { it.id == pid }.assets.firstOrNull { it.companyId == companyId }
    }

    /**
     * setup() takes the activity through create, start and resume. The tabs are filled only after
     * the screen loads, so the wait keeps tests from touching pages that do not exist yet.
     */
    private fun open(intent: Intent): AssetActivity =
        Robolectric.buildActivity(AssetActivity::class.java, intent).setup().get().also { a ->
            waitFor("pages") { a.findViewById<TabLayout>(R.id.sliding_tabs).tabCount > 0 }
        }

    /** As MainActivity and HistoryActivity open a held asset. */
    private fun openHeld(asset: Asset) = open(Intent(SelneVioApp.instance, AssetActivity::class.java).putExtra("asset", Gson().toJson(asset)))

    /** As MainActivity opens a company picked in the search. */
    private fun openAdd(company: Company) = open(
        Intent(SelneVioApp.instance, AssetActivity::class.java).putExtra("from", "edit_price").putExtra("company", Gson().toJson(company))
            .putExtra("search_txt", "").putExtra("type", AssetActivity.OptionType.ADD_ASSET.toString())
    )

    /**
     * Selects the page of fragment type T and returns that fragment's view.
     */
    private inline fun <reified T : Fragment> page(a: AssetActivity): View {
        // This order must match the tab order of a held asset, as the first test asserts; a type
        // outside the list gives index -1.
        val pages = listOf(DetailsItemFragment::class, CommentsItemFragment::class, ReviewItemFragment::class, HistoryItemFragment::class, SettingsItemFragment::class)
        a.findViewById<ViewPager>(R.id.viewPager).currentItem = pages.indexOf(T::class)
        // Selecting the page makes the pager create its fragment; idling lets that transaction run
        // before the lookup.
        idle()
        // last() takes the most recently added fragment of the type.
        return a.supportFragmentManager.fragments.filterIsInstance<T>().last().requireView()
    }

    /**
     * Idles so the dialog's show transaction commits, then takes the newest instance that is still
     * added.
     */
    private inline fun <reified T : DialogFragment> dialog(a: AssetActivity): View {
        idle()
        return a.supportFragmentManager.fragments.filterIsInstance<T>().last { it.isAdded }.requireView()
    }

    /**
     * Forces a layout pass 1080 px wide and 20000 px tall so the RecyclerView binds its rows as
     * children. Index 0 is the first row shown; only rows that fit that height are returned.
     */
    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Null when no snackbar is in the activity's view tree.
     */
    private fun snack(a: Activity): String? = a.findViewById<TextView?>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * Presses OK on the most recent dialog; the cast fails if that dialog is not an appcompat
     * AlertDialog.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * m is zero-based as in DatePickerDialog.updateDate, so (2024, 2, 5) picks 5 March 2024, which
     * the add test reads back as "05.03.2024".
     */
    private fun pickDate(field: View, y: Int, m: Int, d: Int) {
        field.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(y, m, d)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
    }

    @Test
    fun heldAssetShowsItsHeaderAndFivePagesAndANewCompanyThree() {
        val a = openHeld(hold("Northwind Energy"))
        assertEquals("Northwind Energy", a.findViewById<TextView>(R.id.asset_name).text.toString())
        assertEquals("US00000NWE01", a.findViewById<TextView>(R.id.asset_isin).text.toString())
        assertEquals("Energy", a.findViewById<TextView>(R.id.text_sector).text.toString())
        assertEquals(View.VISIBLE, a.findViewById<TextView>(R.id.text_sector).visibility)
        waitFor("icon") { a.findViewById<ImageView>(R.id.icon).drawable != null }
        val tabs = a.findViewById<TabLayout>(R.id.sliding_tabs)
        // A held asset shows these five tabs in this order; page() depends on the same order.
        assertEquals(listOf(R.string.details, R.string.comments_title, R.string.review, R.string.history, R.string.settings).map { a.getString(it) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val add = openAdd(company("Volga Bank"))
        assertEquals("Volga Bank", add.findViewById<TextView>(R.id.asset_name).text.toString())
        // A company opened for adding shows three tabs instead of five.
        assertEquals(3, add.findViewById<TabLayout>(R.id.sliding_tabs).tabCount)
    }

    @Test
    fun addingACompanySendsAmountPriceDateAndFee() {
        Settings.premiumPurchased = true
        val c = company("Volga Bank")
        val a = openAdd(c)
        // The auto-price box starts checked, yet the price typed next is the one sent (250).
        assertTrue(a.findViewById<CheckBox>(R.id.check_auto_price).isChecked)
        a.findViewById<EditText>(R.id.price_vol_for_one).setText("250")
        a.findViewById<EditText>(R.id.edit_amount).setText("3")
        a.findViewById<View>(R.id.extra_btn).performClick()
        a.findViewById<EditText>(R.id.edit_fee).setText("1.5")
        // Month index 2 is March.
        pickDate(a.findViewById(R.id.edit_asset_matdate), 2024, 2, 5)
        a.findViewById<View>(R.id.comment_click).performClick()
        dialog<NoteItemDialog>(a).run {
            findViewById<EditText>(R.id.edit_comment).setText("First buy")
            findViewById<View>(R.id.button_save).performClick()
        }
        a.findViewById<View>(R.id.button_add).performClick()
        // After a successful add the screen finishes itself and sets a result carrying
        // is_added_asset.
        waitFor("added") { a.isFinishing }
        assertTrue(shadowOf(a).resultIntent.getBooleanExtra("is_added_asset", false))
        val asset = held(c.id)!!
        assertEquals(3f, asset.count)
        // single(): the add made exactly one transaction.
        val tx = asset.transactionData!!.single()
        assertEquals(250.0, tx.price, 0.001)
        assertEquals(1.5, tx.fee!!, 0.001)
        assertEquals("First buy", tx.note)
        // Formats in the app calendar's time zone so the picked day reads the same whatever the
        // JVM default zone is.
        assertEquals("05.03.2024", SimpleDateFormat("dd.MM.yyyy").apply { timeZone = CalendarUtils.getCalendar().timeZone }.format(Date(tx.time.toEpochMilli())))
    }

    @Test
    fun addingIsRefusedWithoutAnAmountAndPastTheFreeLimits() {
        val c = company("Volga Bank")
        val a = openAdd(c)
        val amount = a.findViewById<EditText>(R.id.edit_amount)
        // With an empty amount the add click does nothing and the screen stays open.
        amount.setText("")
        a.findViewById<View>(R.id.button_add).performClick()
        idle()
        assertFalse(a.isFinishing)

        amount.setText("2")
        // limitDate of today plus itemLimitAmount 10 makes the add show the daily-limit premium
        // dialog; nothing reaches the backend, as held() returning null shows.
        Settings.limitDate = SimpleDateFormat("dd/M/yyyy").format(Date())
        Settings.itemLimitAmount = 10
        a.findViewById<View>(R.id.button_add).performClick()
        idle()
        val daily = ShadowDialog.getLatestDialog()
        assertTrue(daily.isShowing)
        assertEquals(a.getString(R.string.premium_want_no_daily_limit), daily.findViewById<TextView>(R.id.message).text.toString())
        assertFalse(a.isFinishing)
        assertEquals(null, held(c.id))

        // five assets are the free limit: the sixth is added, the limit dialog shows and it is queued for removal
        listOf("Northwind Energy", "Cloudex", "Severneft", "Wisla", "Thames").forEach { hold(it) }
        // Setting itemLimitAmount to 0 lets the add go through, so only the five-asset limit acts.
        Settings.itemLimitAmount = 0
        val six = openAdd(c)
        six.findViewById<View>(R.id.button_add).performClick()
        waitFor("added") { six.isFinishing }
        // The limit dialog's text is limit_dialog formatted with "5".
        assertEquals(a.getString(R.string.limit_dialog, "5"), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message).text.toString())
        assertTrue(Settings.removeList!!.contains(c.id.toString()))
    }

    @Test
    fun amountAndPriceAreSavedAfterConfirmationAndResetReturnsToTheMarketPrice() {
        // Marks the session as subscribed on the stub server before the screen is opened.
        StubServer.subscribe(Settings.sid, "YEARLY")
        val asset = hold("Northwind Energy")
        val a = openHeld(asset)
        val price = a.findViewById<EditText>(R.id.price_vol_for_one)
        val market = a.findViewById<TextView>(R.id.market_price).text.toString()
        price.setText("90")
        // The reset button puts the market price text back into the price field.
        a.findViewById<View>(R.id.default_price).performClick()
        assertEquals(market, price.text.toString())

        price.setText("90")
        a.findViewById<EditText>(R.id.edit_amount).setText("7")
        // Editing the fields brings up the save button.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.button_save).visibility)
        a.findViewById<View>(R.id.button_save).performClick()
        idle()
        // Clicking save alone writes nothing: the backend still holds 10 until the dialog is
        // confirmed.
        assertEquals(10f, held(asset.companyId)!!.count)
        confirm()
        waitFor("saved") { a.isFinishing }
        assertEquals(7f, held(asset.companyId)!!.count)
        // the holding's own price, which the "my price" figures read
        Settings.setTypePrice(false)
        // Reloads the profile, then reads the holding's current price in USD for portfolio pid.
        val mine = { runBlocking { Web.requestProfile() }; DataCache.getAssetById(asset.companyId)!!.data.currentPrice(pid, "USD") }
        assertEquals(90.0, mine(), 0.001)

        val b = openHeld(DataCache.getAssetById(asset.companyId)!!)
        // The reopened screen shows the stored user price.
        assertEquals("90", b.findViewById<EditText>(R.id.price_vol_for_one).text.toString())
        b.findViewById<View>(R.id.default_price).performClick()
        b.findViewById<View>(R.id.button_save).performClick()
        idle()
        confirm()
        waitFor("reset") { b.isFinishing }
        // After the reset the price is the stub's market price of 84.5 again, and the holding
        // keeps no user prices.
        assertEquals(84.5, mine(), 0.001)
        assertFalse(DataCache.getAssetById(asset.companyId)!!.data.hasUserPrices)
    }

    @Test
    fun theAssetNoteIsWrittenAndKept() {
        val asset = hold("Northwind Energy")
        val a = openHeld(asset)
        a.findViewById<View>(R.id.comment_click).performClick()
        dialog<NoteItemDialog>(a).run {
            findViewById<EditText>(R.id.edit_comment).setText("Core holding")
            findViewById<View>(R.id.button_save).performClick()
        }
        // Waits for the screen to show the note before checking that the backend stored it.
        waitFor("note") { a.findViewById<TextView>(R.id.comment).text.toString() == "Core holding" }
        assertEquals("Core holding", held(asset.companyId)!!.note)
    }

    @Test
    fun transactionsAreAddedEditedAndRemovedAndTheHoldingFollows() {
        val asset = hold("Northwind Energy")
        Settings.premiumPurchased = true
        val a = openHeld(asset)
        val rv = page<HistoryItemFragment>(a).findViewById<RecyclerView>(R.id.asset_history)
        // The holding starts with the single transaction made by hold().
        assertEquals(1, rv.adapter!!.itemCount)
        page<HistoryItemFragment>(a).findViewById<View>(R.id.add_date).performClick()
        dialog<AddHistoryDialog>(a).run {
            assertTrue(findViewById<RadioButton>(R.id.purchase_type).isChecked)
            findViewById<EditText>(R.id.edit_amount).setText("4")
            findViewById<View>(R.id.button_save).performClick()
        }
        // Buying 4 adds a second row and takes the count from 10 to 14.
        waitFor("bought") { rv.adapter!!.itemCount == 2 && a.asset!!.count == 14f }
        assertEquals(14f, held(asset.companyId)!!.count)

        // Row 0 is the new 4-unit purchase: changing it to 5 gives 10 + 5 = 15.
        rows(rv)[0].performClick()
        dialog<AddHistoryDialog>(a).run {
            findViewById<EditText>(R.id.edit_amount).setText("5")
            findViewById<View>(R.id.button_save).performClick()
        }
        waitFor("edited") { a.asset!!.count == 15f }
        assertEquals(15f, held(asset.companyId)!!.count)

        // Deleting that purchase leaves 15 - 5 = 10 and one transaction.
        rows(rv)[0].findViewById<View>(R.id.del).performClick()
        confirm()
        waitFor("removed") { rv.adapter!!.itemCount == 1 && a.asset!!.count == 10f }
        assertEquals(1, held(asset.companyId)!!.transactionData!!.size)
    }

    @Test
    fun aSheetShownWhenTheScreenIsRebuiltClosesAndOpensAgain() {
        val asset = hold("Northwind Energy")
        Settings.premiumPurchased = true
        // The controller is kept so the activity can be recreated below.
        val screen = Robolectric.buildActivity(AssetActivity::class.java, Intent(SelneVioApp.instance, AssetActivity::class.java).putExtra("asset", Gson().toJson(asset))).setup()
        waitFor("pages") { screen.get().findViewById<TabLayout>(R.id.sliding_tabs).tabCount > 0 }
        page<HistoryItemFragment>(screen.get()).findViewById<View>(R.id.add_date).performClick()
        dialog<AddHistoryDialog>(screen.get())
        // as on rotation: the sheet comes back without the asset and callbacks it was shown with
        val a = screen.recreate().get()
        idle()
        // After recreation no history sheet is left in the fragment manager.
        assertTrue(a.supportFragmentManager.fragments.none { it is AddHistoryDialog })
        page<HistoryItemFragment>(a).findViewById<View>(R.id.add_date).performClick()
        dialog<AddHistoryDialog>(a).run {
            findViewById<EditText>(R.id.edit_amount).setText("4")
            findViewById<View>(R.id.button_save).performClick()
        }
        // A sheet opened on the new screen still works: 10 + 4 = 14.
        waitFor("bought") { a.asset!!.count == 14f }
    }

    @Test
    fun sellingMoreThanIsHeldIsRefusedAndFreeUsersAddNone() {
        val asset = hold("Northwind Energy")
        val a = openHeld(asset)
        a.findViewById<View>(R.id.button_sell).performClick()
        idle()
        // The sell button moves the pager to index 3, the history page, and opens the sheet
        // already set to selling.
        assertEquals(3, a.findViewById<ViewPager>(R.id.viewPager).currentItem)
        dialog<AddHistoryDialog>(a).run {
            assertTrue(findViewById<RadioButton>(R.id.sell_type).isChecked)
            // Selling 11 of 10 held is refused with a snackbar, and the backend count stays 10.
            findViewById<EditText>(R.id.edit_amount).setText("11")
            findViewById<View>(R.id.button_save).performClick()
        }
        waitFor("refused") { snack(a) == a.getString(R.string.negative_asset_count) }
        assertEquals(10f, held(asset.companyId)!!.count)
        // a free user's own transactions lead to the premium screen
        page<HistoryItemFragment>(a).findViewById<View>(R.id.add_date).performClick()
        // Without premium, the add button on the history page starts PremiumActivity instead of
        // opening the sheet.
        assertEquals(PremiumActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun eachTransactionKeepsANoteAndAReaction() {
        val asset = hold("Northwind Energy")
        val a = openHeld(asset)
        val row = rows(page<HistoryItemFragment>(a).findViewById(R.id.asset_history))[0]
        // A reaction is stored on the backend without any save step.
        row.findViewById<View>(R.id.like_reaction).performClick()
        waitFor("liked") { held(asset.companyId)!!.transactionData!![0].reaction == HistoryReaction.LIKE }
        row.findViewById<View>(R.id.comment_click).performClick()
        dialog<NoteDialog>(a).run {
            findViewById<EditText>(R.id.edit_comment).setText("Bought the dip")
            findViewById<View>(R.id.button_save).performClick()
        }
        waitFor("noted") { held(asset.companyId)!!.transactionData!![0].note == "Bought the dip" }
        // Saving the note afterwards keeps the reaction.
        assertEquals(HistoryReaction.LIKE, held(asset.companyId)!!.transactionData!![0].reaction)
    }

    @Test
    fun autoMadeTransactionsCanBeHidden() {
        // Sets up a broker-linked portfolio from a token and reloads the profile; selecting it
        // below means the asset with id 1 is opened from that portfolio.
        val broker = runBlocking { Web.getTinkoffPortfolio("t.demo-broker-token", Enums.PortfolioType.COMMON).also { Web.requestProfile() } }
        Settings.premiumPurchased = true
        Settings.choosePortfolioPosition = DataCache.getPortfolioPositionById(broker.id)
        val a = openHeld(DataCache.getAssetById(1)!!)
        val page = page<HistoryItemFragment>(a)
        val rv = page.findViewById<RecyclerView>(R.id.asset_history)
        // Its single transaction shows the auto-made marker.
        assertEquals(View.VISIBLE, rows(rv).single().findViewById<View>(R.id.history_type).visibility)
        page.findViewById<View>(R.id.btn_show_history_auto).performClick()
        assertTrue(page.findViewById<Switch>(R.id.sw_show_history_auto).isChecked)
        // Switching auto transactions to hidden leaves no rows.
        assertEquals(0, rv.adapter!!.itemCount)
    }

    @Test
    fun commentsAreListedPostedAndReported() {
        val asset = hold("Northwind Energy")
        // Posts a comment before opening, so the list starts with one item.
        runBlocking { Web.sendMessageByAssetId("Steady payer", asset.companyId) }
        val a = openHeld(asset)
        val page = page<CommentsItemFragment>(a)
        val rv = page.findViewById<RecyclerView>(R.id.messages_recycler)
        assertEquals(1, rv.adapter!!.itemCount)
        val send = page.findViewById<View>(R.id.send_message)
        // The send button stays invisible while the message is empty and appears once text is
        // typed.
        assertEquals(View.INVISIBLE, send.visibility)
        page.findViewById<EditText>(R.id.message).setText("Holding it for the payouts")
        assertEquals(View.VISIBLE, send.visibility)
        send.performClick()
        waitFor("posted") { rv.adapter!!.itemCount == 2 }

        // Row 0 holds the earlier comment: once it is reported, only the new one is left in the
        // backend's list.
        rows(rv)[0].findViewById<View>(R.id.menu).performClick()
        dialog<MenuMessageDialog>(a).findViewById<View>(R.id.report).performClick()
        dialog<MenuSpamDialog>(a).findViewById<View>(R.id.button_send).performClick()
        waitFor("reported") { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf("Holding it for the payouts"), runBlocking { Web.getMessagesByAssetId(asset.companyId) }.map { it.message })
    }

    @Test
    fun aCommentWithABlacklistedWordShowsThatMessage() {
        val a = openHeld(hold("Northwind Energy"))
        val page = page<CommentsItemFragment>(a)
        page.findViewById<EditText>(R.id.message).setText("what a scam")
        page.findViewById<View>(R.id.send_message).performClick()
        waitFor("refused") { snack(a) == a.getString(R.string.blacklist_words) }
        // After the refusal the field is left enabled.
        assertTrue(page.findViewById<EditText>(R.id.message).isEnabled)
    }

    @Test
    fun reviewShowsThePayoutChartsAndCustomPayoutsAreAddedEditedAndRemoved() {
        val asset = hold("Northwind Energy")
        val a = openHeld(asset)
        val page = page<ReviewItemFragment>(a)
        val rv = page.findViewById<RecyclerView>(R.id.asset_payouts)
        waitFor("charts") { page.findViewById<LineChart>(R.id.div_graph).visibility == View.VISIBLE }
        // The stub serves 16 payouts for this company, one row each in the list and one bar each
        // in the bar chart.
        assertEquals(16, rv.adapter!!.itemCount)
        // The line chart holds two data sets.
        assertEquals(2, page.findViewById<LineChart>(R.id.div_graph).data.dataSets.size)
        assertEquals(16, page.findViewById<BarChart>(R.id.bar_chart).data.dataSets.single().entries.size)
        val tabs = page.findViewById<TabLayout>(R.id.type_of_graph_tl)
        // Every graph tab's text gets a non-zero color.
        assertTrue((0 until tabs.tabCount).all { (tabs.getTabAt(it)!!.customView as TextView).currentTextColor != 0 })

        page.findViewById<View>(R.id.add_pay).performClick()
        dialog<AddCustomPayoutDialog>(a).run {
            findViewById<EditText>(R.id.sum_payout).setText("1.25")
            // Month index 7 is August of the current year.
            pickDate(findViewById(R.id.edit_asset_matdate), CalendarUtils.currentYear, 7, 1)
            findViewById<View>(R.id.button_save).performClick()
        }
        // The custom payout adds one row: 16 + 1 = 17.
        waitFor("added") { rv.adapter!!.itemCount == 17 }
        assertEquals(listOf(1.25), DataCache.getAllCustomPayouts(asset.companyId).map { it.amount })

        // The one row whose custom-payout marker is visible.
        val custom = { rows(rv).single { it.findViewById<View>(R.id.custom_pay).visibility == View.VISIBLE } }
        val shown = { custom().findViewById<TextView>(R.id.text_amount).text.toString() }
        val before = shown()
        custom().performClick()
        dialog<AddCustomPayoutDialog>(a).run {
            findViewById<EditText>(R.id.sum_payout).setText("2")
            findViewById<View>(R.id.button_save).performClick()
        }
        // Waits for both the cached amount and the row's shown text to change, so the list has
        // rebound.
        waitFor("edited") { DataCache.getAllCustomPayouts(asset.companyId).map { it.amount } == listOf(2.0) && shown() != before }
        // Editing changes the amount without adding a row.
        assertEquals(17, rv.adapter!!.itemCount)

        custom().performClick()
        dialog<AddCustomPayoutDialog>(a).findViewById<View>(R.id.button_delete).performClick()
        // Deleting takes the list back to 16.
        waitFor("removed") { rv.adapter!!.itemCount == 16 }
    }

    @Test
    fun settingsSaveTaxCurrencyAndTags() {
        val asset = hold("Northwind Energy")
        Settings.premiumPurchased = true
        val a = openHeld(asset)
        val page = page<SettingsItemFragment>(a)
        // With premium set, the tax switch opens the tax section instead of the premium screen.
        page.findViewById<View>(R.id.sw_taxes).performClick()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.tax_layout).visibility)
        val spinner = page.findViewById<Spinner>(R.id.spam_spinner)
        // Finds the item whose text starts with the euro's display name in the default locale;
        // first() throws if none does.
        spinner.setSelection((0 until spinner.count).first { (spinner.adapter.getItem(it) as String).startsWith(java.util.Currency.getInstance("EUR").displayName) })
        // The fragment's currency field follows the spinner choice.
        waitFor("currency") { a.supportFragmentManager.fragments.filterIsInstance<SettingsItemFragment>().last().currency == "EUR" }

        page.findViewById<View>(R.id.add_tag).performClick()
        dialog<AddTagDialog>(a).run {
            findViewById<EditText>(R.id.edit_tag).setText("Core")
            findViewById<View>(R.id.button_save).performClick()
        }
        // A tag is stored on the backend as soon as its dialog is saved, before the page's save.
        waitFor("tag added") { held(asset.companyId)!!.settings?.tags?.map { it.name } == listOf("Core") }
        // Clicking a chip reopens the tag dialog for renaming that tag.
        page.findViewById<ChipGroup>(R.id.tags_group).getChildAt(0).performClick()
        dialog<AddTagDialog>(a).run {
            findViewById<EditText>(R.id.edit_tag).setText("Income")
            findViewById<View>(R.id.button_save).performClick()
        }
        waitFor("tag renamed") { held(asset.companyId)!!.settings?.tags?.map { it.name } == listOf("Income") }

        page.findViewById<View>(R.id.save).performClick()
        waitFor("saved") { a.isFinishing }
        val settings = held(asset.companyId)!!.settings!!
        // feePercent comes out as 13 though the test typed no tax percent.
        assertEquals(13, settings.feePercent)
        assertEquals("EUR", settings.currency)
    }

    @Test
    fun settingsGoToEveryPortfolioThatHoldsTheAssetAndTaxesNeedPremium() {
        val asset = hold("Northwind Energy")
        // "Empty", before "Second" in the list, does not hold the asset
        val second = runBlocking { Web.createPortfolio("Empty"); Web.createPortfolio("Second"); Web.requestProfile(); DataCache.allPortfolios.first { it.name == "Second" } }
        runBlocking { Web.addItem(asset.data, null, 3f, second.id, null, true, null, null); Web.requestProfile() }
        // Selects the original portfolio as the current one before opening.
        Settings.choosePortfolioPosition = DataCache.getPortfolioPositionById(pid)
        val a = openHeld(asset)
        val page = page<SettingsItemFragment>(a)
        page.findViewById<View>(R.id.sw_taxes).performClick()
        // Without premium the tax switch starts PremiumActivity.
        assertEquals(PremiumActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        page.findViewById<View>(R.id.add_tag).performClick()
        dialog<AddTagDialog>(a).run {
            findViewById<EditText>(R.id.edit_tag).setText("Core")
            findViewById<View>(R.id.button_save).performClick()
        }
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("both") {
            // Both holding portfolios must end with exactly this asset, tagged "Core".
            runBlocking { SelneVioApp.instance.api.getProfile() }.portfolios.filter { it.id == pid || it.id == second.id }
                .all { p -> p.assets.single().settings?.tags?.map { it.name } == listOf("Core") }
        }
        page.findViewById<View>(R.id.save).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("saved in all and closed") { a.isFinishing }
        // The portfolio that does not hold the asset gets none added by the saves.
        assertTrue(runBlocking { SelneVioApp.instance.api.getProfile() }.portfolios.single { it.name == "Empty" }.assets.isEmpty())
    }

    @Test
    fun aNamelessTagLeavesTheOtherTagsAndAFailedSaveSaysSo() {
        val asset = hold("Northwind Energy")
        // Stores one tag with no name and one named "Core".
        runBlocking { Web.updateAssetSettings(pid, asset.companyId, AssetSettings(tags = arrayListOf(Tag(null, null), Tag(null, "Core")))); Web.requestProfile() }
        val a = openHeld(DataCache.getAssetById(asset.companyId)!!)
        val page = page<SettingsItemFragment>(a)
        // Only the named tag gets a chip.
        assertEquals(1, page.findViewById<ChipGroup>(R.id.tags_group).childCount)
        // An expired sid makes the save fail: a connection snackbar shows and the screen stays
        // open.
        Settings.sid = "expired"
        page.findViewById<View>(R.id.save).performClick()
        waitFor("error shown") { snack(a) == a.getString(R.string.error_connection_snack) }
        assertFalse(a.isFinishing)
    }

    /** Requests of the pages that fail after the user has left the screen show nothing and crash nothing. */
    @Test
    fun failuresAfterTheScreenIsLeftAreDropped() {
        // The controller is kept so the activity can be taken through destroy below.
        val c = Robolectric.buildActivity(AssetActivity::class.java, Intent(SelneVioApp.instance, AssetActivity::class.java)
            .putExtra("asset", Gson().toJson(hold("Northwind Energy")))).setup()
        val a = c.get()
        waitFor("pages") { a.findViewById<TabLayout>(R.id.sliding_tabs).tabCount > 0 }
        // Visiting the three pages creates their fragments, whose exception handlers are collected
        // next.
        page<CommentsItemFragment>(a); page<ReviewItemFragment>(a); page<HistoryItemFragment>(a)
        val fragments = a.supportFragmentManager.fragments
        val handlers = listOf(fragments.filterIsInstance<CommentsItemFragment>().last().handlerCoroutine,
            fragments.filterIsInstance<ReviewItemFragment>().last().handler, fragments.filterIsInstance<HistoryItemFragment>().last().handler)
        // The screen is destroyed before the failures are delivered.
        c.pause().stop().destroy()
        val crashes = mutableListOf<Throwable>()
        // Collects exceptions thrown on this thread, so any crash becomes a list entry checked
        // below.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        handlers.forEach { it.handleException(EmptyCoroutineContext, IOException("connection reset")) }
        idle()
        // Removes the collector so later tests run with the default handler.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun whenTheBackendFailsTheScreenShowsTheCachedPayouts() {
        val asset = hold("Northwind Energy")
        openHeld(asset).let { a ->
            val rv = page<ReviewItemFragment>(a).findViewById<RecyclerView>(R.id.asset_payouts)
            // The first visit loads the payouts while the session works.
            waitFor("payouts") { rv.adapter!!.itemCount == 16 }
            a.finish()
        }
        // Empties this cache list and expires the sid, so the next screen's requests fail.
        DataCache.dividendsDataForAssets = ArrayList()
        Settings.sid = "expired"
        val a = openHeld(asset)
        // Failed requests put the screen into its offline state and show the connection snackbar.
        waitFor("offline") { a.isOffline }
        waitFor("error shown") { snack(a) == a.getString(R.string.error_connection_snack) }
        val rv = page<ReviewItemFragment>(a).findViewById<RecyclerView>(R.id.asset_payouts)
        // The same 16 payouts still show after the failure.
        waitFor("cached payouts") { rv.adapter!!.itemCount == 16 }
        // The settings save button is hidden while offline.
        assertEquals(View.GONE, page<SettingsItemFragment>(a).findViewById<View>(R.id.save).visibility)
    }
}
