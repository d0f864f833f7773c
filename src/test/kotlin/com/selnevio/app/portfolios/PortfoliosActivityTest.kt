/*
 * Exercises the portfolio list screen: choosing a portfolio, premium gating, creating, importing
 * from a broker by token, scaling, renaming, deleting, taxes, analytics and sharing. open starts
 * PortfoliosActivity with is_offline false; row waits for a bound holder, names reads the
 * adapter's portfolio names, and add opens the add sheet and taps one option. Server state is
 * arranged beforehand with Web calls followed by requestProfile, so DataCache matches the server
 * before the screen starts. Results are checked both on screen and in serverProfile.
 */
package com.selnevio.app.portfolios

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.R
import com.selnevio.app.SelneVioApp
import com.selnevio.app.activities.AnalyticActivity
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.PortfoliosActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import com.selnevio.app.data.LuckyBody
import com.selnevio.app.fragments.AddPortfolioDialog
import com.selnevio.app.fragments.AddPortfolioFromUrlDialog
import com.selnevio.app.fragments.AddTinkoffDialog
import com.selnevio.app.fragments.CreatePortfolioDialog
import com.selnevio.app.fragments.EditPortfolioDialog
import com.selnevio.app.fragments.TutorialTinkoffDialog
import com.selnevio.app.utils.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class PortfoliosActivityTest {

    /** Opened as the portfolio tab's header opens it. */
    private fun open(): PortfoliosActivity = Robolectric.buildActivity(
        PortfoliosActivity::class.java,
        Intent(SelneVioApp.instance, PortfoliosActivity::class.java).putExtra("is_offline", false)
    ).setup().get()

    private fun PortfoliosActivity.row(i: Int): View {
        val list = findViewById<RecyclerView>(R.id.portfolios_recycler)
        waitFor("row $i") { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun PortfoliosActivity.names() = portfoliosAdapter.portfolios.map { it.name }

    /**
     * idle lets the dialog or activity the option starts come up before the caller reads it.
     */
    private fun PortfoliosActivity.add(option: Int) {
        findViewById<View>(R.id.plus_portfolio).performClick()
        fragment<AddPortfolioDialog>("add_portfolio").click(option)
        idle()
    }

    /**
     * Created through the API and then read back, so DataCache lists Growth after Portfolio.
     */
    private fun addGrowth() {
        runBlocking { Web.createPortfolio("Growth"); Web.requestProfile() }
    }

    @Test
    fun listsPortfoliosAndChoosingOneMakesItCurrent() {
        begin(premium = true)
        addGrowth()
        val a = open()
        // Row 0 is the Total entry, followed by the portfolios in creation order.
        assertEquals(listOf("Total", "Portfolio", "Growth"),
            (0..2).map { a.row(it).findViewById<TextView>(R.id.txt_portfolio_name).text.toString() })
        // Choosing a portfolio through its background button makes it current and only finishes,
        // starting nothing.
        a.row(2).findViewById<View>(R.id.btn_add_background).performClick()
        assertEquals("Growth", DataCache.currentPortfolio.name)
        assertTrue(a.isFinishing)
        assertNull(shadowOf(a).nextStartedActivity)
        // the main screen's reload keeps it
        runBlocking { Web.requestProfile() }
        assertEquals("Growth", DataCache.currentPortfolio.name)
    }

    @Test
    fun withoutPremiumOnlyTheFirstPortfolioOpensAndAddingGoesToThePaywall() {
        begin(premium = false)
        addGrowth()
        val a = open()
        // Without premium the second portfolio is locked and shows the clock.
        assertEquals(View.VISIBLE, a.row(1).findViewById<View>(R.id.clock).visibility)
        // Every action on the locked row, the taxes toggle even on the first row, and every paid
        // add option must each start the paywall.
        for (button in listOf(R.id.btn_add_background, R.id.btn_edit, R.id.btn_share, R.id.btn_analytics)) {
            a.row(1).findViewById<View>(button).performClick()
            assertPaywall(a.started())
        }
        a.row(0).findViewById<View>(R.id.txt_tax).performClick()
        assertPaywall(a.started())
        for (option in listOf(R.id.create_portfolio, R.id.lucky_portfolio, R.id.tinkoff_portfolio)) {
            a.add(option)
            assertPaywall(a.started())
        }
        // The first portfolio still opens and becomes current.
        a.row(0).findViewById<View>(R.id.btn_add_background).performClick()
        assertEquals("Portfolio", DataCache.currentPortfolio.name)
        assertTrue(a.isFinishing)
    }

    @Test
    fun createsBlankPortfolioWithNameAndRefusesEmptyOne() {
        begin(premium = true)
        val a = open()
        a.add(R.id.create_portfolio)
        val dialog = a.fragment<CreatePortfolioDialog>("edit_dialog")
        // Saving with an empty name keeps the dialog open; once a name is entered, saving closes
        // it and the portfolio appears in the list and on the server.
        dialog.click(R.id.button_save)
        idle()
        assertTrue(dialog.isAdded)
        dialog.requireView().findViewById<EditText>(R.id.edit_amount).setText("Dividends")
        dialog.click(R.id.button_save)
        waitFor("new portfolio in the list") { a.names().contains("Dividends") }
        assertFalse(dialog.isAdded)
        assertTrue(serverProfile().portfolios.any { it.name == "Dividends" })
    }

    @Test
    fun importsBrokerPortfolioWithToken() {
        begin(premium = true)
        val a = open()
        a.add(R.id.tinkoff_portfolio)
        val dialog = a.fragment<AddTinkoffDialog>("add_tinkoff")
        val progress = dialog.requireView().findViewById<View>(R.id.progress_bar)
        // Messages appear inside the sheet's window, so its texts are gathered from the decor
        // view.
        val sheet = { dialog.dialog!!.window!!.decorView.texts() }
        dialog.click(R.id.tutorial_tinkoff)
        a.fragment<TutorialTinkoffDialog>("tutorial_tinkoff").click(R.id.tinkoff_url)
        val link = a.started()
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(a.getString(R.string.tinkoff_url), link.data.toString())
        // Types the token, taps add and confirms through the latest dialog's textView21 button.
        fun submit(token: String) {
            dialog.requireView().findViewById<EditText>(R.id.edit_token).setText(token)
            dialog.click(R.id.button_add)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.textView21).performClick()
        }
        // With an unknown token the progress bar shows while the request runs and hides once the
        // invalid-token message appears.
        submit("t.unknown")
        assertEquals(View.VISIBLE, progress.visibility)
        waitFor("wrong token message") { sheet().contains("Invalid token") }
        assertEquals(View.GONE, progress.visibility)

        // The known token imports one portfolio and closes the sheet, and the server then holds
        // exactly one portfolio of that name.
        submit("t.demo-broker-token")
        waitFor("import") { !dialog.isAdded }
        assertTrue(a.names().contains("Tinkoff"))
        assertEquals(View.GONE, progress.visibility)
        assertEquals(1, serverProfile().portfolios.count { it.name == "Tinkoff" })

        // Importing the same token again is refused with an already-added message, and the sheet
        // stays open with its progress bar hidden.
        a.add(R.id.tinkoff_portfolio)
        a.fragment<AddTinkoffDialog>("add_tinkoff")
        submit("t.demo-broker-token")
        waitFor("exists message") { sheet().contains("This broker portfolio is already added") }
        assertTrue(dialog.isAdded)
        assertEquals(View.GONE, dialog.requireView().findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun brokerImportWithoutConnectionSaysTryLaterAndHidesProgress() {
        // begin is not called here: the base URL points where nothing answers and premium is set
        // directly. Adding with an empty token field then fails with the try-later message, and
        // the progress bar hides again.
        Settings.baseUrl = "http://127.0.0.1:1/"
        Settings.premiumPurchased = true
        val a = open()
        a.add(R.id.tinkoff_portfolio)
        val dialog = a.fragment<AddTinkoffDialog>("add_tinkoff")
        dialog.click(R.id.button_add)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textView21).performClick()
        waitFor("message") { dialog.dialog!!.window!!.decorView.texts().contains(a.getString(R.string.error_try_later)) }
        assertEquals(View.GONE, dialog.requireView().findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun scalesPortfolioIntoNewOneAtChosenFactor() {
        begin(premium = true)
        runBlocking {
            // Base is filled from a lucky suggestion, so it has assets to scale.
            val assets = SelneVioApp.instance.api.getLuckyPortfolio(LuckyBody(5000.0, includeZeroDivs = false)).portfolio.assets
            Web.createPortfolio("Base", assets)
            Web.requestProfile()
        }
        val a = open()
        a.add(R.id.scale_portfolio)
        val choose = ShadowDialog.getLatestDialog()
        // Selection 1 is Base, as the names checked below confirm.
        choose.findViewById<Spinner>(R.id.portfolio_spinner).setSelection(1)
        choose.findViewById<View>(R.id.btn_ok).performClick()
        val dialog = a.fragment<AddPortfolioFromUrlDialog>("add_portfolio_from_url")
        // Progress 10 and 11 give the factors 2 and 3, going by the names checked below.
        dialog.requireView().findViewById<SeekBar>(R.id.seek_bar).progress = 10
        dialog.click(R.id.button_add)
        // a second factor chosen and added while the sheet still waits for the first
        dialog.requireView().findViewById<SeekBar>(R.id.seek_bar).progress = 11
        dialog.click(R.id.button_add)
        waitFor("scaled portfolios") { a.names().containsAll(listOf("Base (x2)", "Base (x3)")) }
        val portfolios = serverProfile().portfolios
        val base = portfolios.first { it.name == "Base" }.assets.associate { it.companyId to it.count }
        // Each copy has the same companies with every count multiplied by the factor; for example,
        // 4 shares become 8 at x2 and 12 at x3.
        for (factor in 2..3) {
            val scaled = portfolios.first { it.name == "Base (x$factor)" }.assets.associate { it.companyId to it.count }
            assertEquals(base.mapValues { it.value * factor }, scaled)
        }
    }

    @Test
    fun scalingWithOnlyABrokerPortfolioLeftHasNothingToChooseAndOkDoesNothing() {
        begin(premium = true)
        runBlocking {
            // Removing the ordinary portfolio leaves only a broker-type one, which the scale
            // chooser does not offer: OK leaves the chooser open and no sheet appears.
            Web.getTinkoffPortfolio("t.demo-broker-token", Enums.PortfolioType.BROKER)
            Web.removePortfolio(serverProfile().portfolios.first { it.name == "Portfolio" }.id)
            Web.requestProfile()
        }
        val a = open()
        a.add(R.id.scale_portfolio)
        val choose = ShadowDialog.getLatestDialog()
        choose.findViewById<View>(R.id.btn_ok).performClick()
        idle()
        assertTrue(choose.isShowing)
        assertNull(a.supportFragmentManager.findFragmentByTag("add_portfolio_from_url"))
    }

    @Test
    fun renamesFromListAndLeavingRestartsMainScreen() {
        begin(premium = true)
        addGrowth()
        val a = open()
        // Row 2 is Growth.
        a.row(2).findViewById<View>(R.id.btn_edit).performClick()
        val dialog = a.fragment<EditPortfolioDialog>("edit_dialog")
        dialog.requireView().findViewById<EditText>(R.id.edit_msg).setText("Income")
        dialog.click(R.id.button_save)
        waitFor("renamed") { a.names().contains("Income") }
        assertTrue(serverProfile().portfolios.any { it.name == "Income" })
        // Leaving after an edit restarts MainActivity in a new, cleared task with from set to
        // settings.
        a.onBackPressed()
        val main = a.started()
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals("settings", main.getStringExtra("from"))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags)
    }

    @Test
    fun deletingPortfolioLeavesMainScreenOnTheRemainingOne() {
        begin(premium = true)
        addGrowth()
        val a = open()
        a.row(2).findViewById<View>(R.id.btn_edit).performClick()
        // Deleting Growth leaves only Portfolio, both in the list and on the server, and after
        // back the current portfolio is Portfolio.
        a.fragment<EditPortfolioDialog>("edit_dialog").click(R.id.button_delete)
        waitFor("removed") { a.names() == listOf("Portfolio") }
        assertEquals(listOf("Portfolio"), serverProfile().portfolios.map { it.name })
        a.onBackPressed()
        assertEquals(MainActivity::class.java.name, a.started().component?.className)
        assertEquals("Portfolio", DataCache.currentPortfolio.name)
    }

    @Test
    fun togglesTaxesSharesAndOpensAnalytics() {
        begin(premium = true)
        val a = open()
        val id = a.portfoliosAdapter.portfolios[0].id
        // Tapping taxes turns hasFee on, first in DataCache and then on the server.
        a.row(0).findViewById<View>(R.id.txt_tax).performClick()
        waitFor("taxes on") { DataCache.getPortfolioById(id).settings?.hasFee == true }
        assertEquals(true, serverProfile().portfolios.first { it.id == id }.settings?.hasFee)

        a.row(0).findViewById<View>(R.id.btn_analytics).performClick()
        val analytics = a.started()
        assertEquals(AnalyticActivity::class.java.name, analytics.component?.className)
        // The default of -1 means a missing portfolio_position fails the check; the first row must
        // pass position 0.
        assertEquals(0, analytics.getIntExtra("portfolio_position", -1))
        assertTrue(analytics.hasExtra("total") && analytics.hasExtra("start_time") && analytics.hasExtra("end_time"))

        a.row(0).findViewById<View>(R.id.btn_share).performClick()
        // The share chooser starts only after an asynchronous step, hence peeking until something
        // has started. The SEND text it wraps must contain the portfolio's refCode as stored on
        // the server.
        waitFor("share chooser") { shadowOf(a).peekNextStartedActivity() != null }
        val share = a.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val refCode = serverProfile().portfolios.first { it.id == id }.refCode
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(refCode))
    }
}
