/*
 * Drives the main screen's dialogs under Robolectric: the per-asset menu, the portfolio edit
 * dialog and its scaled copy, the custom-asset dialog with payouts, and the rate and asset-limit
 * prompts. Each test seeds holdings through the API, starts MainActivity with startMain, taps
 * views and accepts dialogs. It then checks the result by re-reading the profile from the backend
 * inside waitUntil, because the app saves asynchronously. Dialog fragments are found through the
 * fragment manager after idling, and plain dialogs through ShadowDialog's latest dialog.
 */
package com.selnevio.app.main

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.selnevio.app.R
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.activities.ReportActivity
import com.selnevio.app.activities.asset.AssetActivity
import com.selnevio.app.adapters.AssetAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.fragments.AddPayoutDialog
import com.selnevio.app.fragments.AddPortfolioFromUrlDialog
import com.selnevio.app.fragments.CustomItemDialog
import com.selnevio.app.fragments.EditPortfolioDialog
import com.selnevio.app.fragments.MenuItemDialog
import com.selnevio.app.fragments.MenuPortfolioDialog
import com.selnevio.app.fragments.main.ChartsFragment
import com.selnevio.app.utils.CurrencyUtils
import com.selnevio.app.utils.Settings
import kotlinx.coroutines.runBlocking
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainDialogsTest : MainTestBase() {
    /**
     * Id of the session user's first non-total portfolio, set again in setUp for every test; held
     * looks here unless given another id.
     */
    private var pfId = 0

    @Before
    fun setUp() {
        begin()
        // begin must come first, because it opens the backend session that firstPortfolio's
        // profile request runs in.
        pfId = firstPortfolio().id
    }

    /**
     * Fetches the profile from the backend on every call, so it sees what the app has saved; first
     * throws NoSuchElementException when no portfolio has that id.
     */
    private fun held(id: Int = pfId) = runBlocking { api.getProfile() }.portfolios.first { it.id == id }.assets
    /**
     * The result of createPortfolio is not used, so the new portfolio is found again by its name;
     * if several are named Second, the first in the profile is taken.
     */
    private fun secondPortfolio() = runBlocking { Web.createPortfolio("Second"); api.getProfile() }.portfolios.first { it.name == "Second" }.id

    /** The row of an asset, scrolled into view. */
    private fun MainActivity.row(name: String): View {
        val rv = view<RecyclerView>(R.id.assets_rv)
        // Only ASSET entries count, so group headers in the same adapter are skipped. An unknown
        // name gives -1, which leaves no view holder and makes the !! below throw.
        val pos = (rv.adapter as AssetAdapter).assets.indexOfFirst { it.type == AssetAdapter.PortfolioAssetType.ASSET && it.asset.data.name == name }
        // The scroll takes effect only after a layout pass, so the looper runs before the holder
        // is looked up; positions that are off screen have no holder.
        rv.scrollToPosition(pos)
        idle(100)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Runs the looper first so that a dialog shown by the last tap is committed, then takes the
     * last fragment of type T, which is the most recently added one. It throws
     * NoSuchElementException when none is attached; reified is what lets filterIsInstance see T.
     */
    private inline fun <reified T> AppCompatActivity.dialog(): T {
        idle(100)
        return supportFragmentManager.fragments.filterIsInstance<T>().last()
    }

    /**
     * Taps the overflow icon on the named asset's row and returns the root view of the
     * MenuItemDialog that opens, whose copy, cut, remove and calendar entries the test taps.
     */
    private fun menu(main: MainActivity, name: String): View {
        main.row(name).findViewById<View>(R.id.item_menu).performClick()
        return main.dialog<MenuItemDialog>().requireView()
    }

    @Test
    fun assetMenuCopiesMovesRemovesAndOpensTheCalendarForOneAsset() {
        // The second portfolio is the target of the copy and the move, and it is made before
        // startMain so the screen loads with both portfolios.
        val second = secondPortfolio()
        listOf(1, 2, 11).forEach { buy(pfId, it, 2f, 10.0) }
        val main = startMain()
        menu(main, "Cloudex Systems").findViewById<View>(R.id.copy).performClick()
        // btn_ok confirms the plain dialog that the copy entry opens; the wait polls the backend
        // because the copy is sent asynchronously.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        waitUntil("copied") { held(second).any { it.companyId == 2 } }
        // A copy leaves the source holding in place.
        assertTrue(held().any { it.companyId == 2 })

        menu(main, "Northwind Energy").findViewById<View>(R.id.cut).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        // A move is checked from both sides: present in the target and gone from the source.
        waitUntil("moved") { held(second).any { it.companyId == 1 } && held().none { it.companyId == 1 } }

        menu(main, "Cloudex Systems").findViewById<View>(R.id.remove).performClick()
        idle()
        assertTrue(held().any { it.companyId == 2 })  // not before the confirmation
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("removed") { held().none { it.companyId == 2 } }

        // The calendar entry is expected to swap the main fragment for a ChartsFragment filtered
        // to this asset's company id and to move the bottom bar to the calendar tab.
        menu(main, "Global Dividend ETF").findViewById<View>(R.id.calendar_for_item).performClick()
        idle()
        val calendar = main.supportFragmentManager.findFragmentById(R.id.fragment) as ChartsFragment
        assertEquals(11, calendar.companyId)
        assertEquals(R.id.calendar_menu_item, main.view<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
    }

    @Test
    fun editDialogRefusesAnEmptyNameSavesNameCurrencyTaxesAndTotalAndMakesAScaledCopy() {
        // With two portfolios, the page of pfId has to be looked up by its index in
        // DataCache.allPortfolios rather than assumed.
        secondPortfolio()
        buy(pfId, 1, 10f, 80.0)
        val main = startMain()
        // Premium is switched on only after the screen has loaded. The swipe below depends on it,
        // because without premium another page opens the paywall (see PortfolioTabTest).
        Settings.premiumPurchased = true
        // premium's first page is the total: swipe to the portfolio
        main.view<ViewPager>(R.id.viewpager).currentItem = DataCache.allPortfolios.indexOfFirst { it.id == pfId }
        idle()
        main.findViewById<View>(R.id.btn_edit).performClick()
        val dialog = main.dialog<EditPortfolioDialog>()
        val v = dialog.requireView()
        // the main screen's dialog never deletes (the portfolio list's does)
        assertEquals(View.GONE, v.findViewById<View>(R.id.button_delete).visibility)
        // An empty name must be refused: after save is tapped the dialog fragment is still
        // attached.
        v.findViewById<EditText>(R.id.edit_msg).setText("")
        v.findViewById<View>(R.id.button_save).performClick()
        idle()
        assertTrue(dialog.isAdded)

        v.findViewById<EditText>(R.id.edit_msg).setText("Income")
        // Picks EUR by its index in CurrencyUtils' list, so the selection follows that list's
        // order.
        v.findViewById<Spinner>(R.id.currency_spinner).setSelection(CurrencyUtils.getCurrencies().indexOf("EUR"))
        // The expected tax flag is the opposite of the switch's current state, because btn_taxes
        // toggles it; the number picker shows only while taxes are on.
        val taxes = !v.findViewById<Switch>(R.id.sw_taxes).isChecked
        v.findViewById<View>(R.id.btn_taxes).performClick()
        assertEquals(if (taxes) View.VISIBLE else View.GONE, v.findViewById<View>(R.id.number_picker).visibility)
        // Tapping the in-total box is expected to leave showInTotal false once the portfolio is
        // saved.
        v.findViewById<View>(R.id.in_total_box).performClick()
        idle()
        v.findViewById<View>(R.id.button_save).performClick()
        // Both the backend and the screen's header must show the new name, so the wait covers the
        // save and the reload that follows it.
        waitUntil("saved") { firstPortfolio().name == "Income" && main.view<android.widget.TextView>(R.id.txt_name).text.toString() == "Income" }
        val settings = firstPortfolio().settings!!
        assertEquals("EUR", settings.currency)
        assertEquals(taxes, settings.hasFee)
        assertEquals(false, settings.showInTotal)

        // The portfolio menu is a child fragment of the reopened edit dialog, so it is found
        // through childFragmentManager; single() fails if more than one is attached.
        main.findViewById<View>(R.id.btn_edit).performClick()
        val again = main.dialog<EditPortfolioDialog>()
        again.requireView().findViewById<View>(R.id.portfolio_menu).performClick()
        idle()
        again.childFragmentManager.fragments.filterIsInstance<MenuPortfolioDialog>().single()
            .requireView().findViewById<View>(R.id.scale_portfolio_btn).performClick()
        idle()
        val scale = again.childFragmentManager.fragments.filterIsInstance<AddPortfolioFromUrlDialog>().single().requireView()
        // Seek-bar progress 10 is expected to produce a copy named with the suffix (x2), in which
        // the single holding of 10 units becomes 20.
        scale.findViewById<SeekBar>(R.id.seek_bar).progress = 10
        scale.findViewById<View>(R.id.button_add).performClick()
        waitUntil("scaled copy") { runBlocking { api.getProfile() }.portfolios.any { it.name == "Income (x2)" } }
        val copy = runBlocking { api.getProfile() }.portfolios.first { it.name == "Income (x2)" }
        assertEquals(20f, copy.assets.single().count)
    }

    /** Taps [tap] (the add line or a payout's row) and saves the payout dialog with [sum]; a new one gets today's date. */
    private fun addPayout(host: AppCompatActivity, tap: View, sum: String) {
        // The tap opens an AddPayoutDialog in host's fragment manager, and dialog() then finds it
        // after idling.
        tap.performClick()
        val p = host.dialog<AddPayoutDialog>().requireView()
        p.findViewById<EditText>(R.id.sum_payout).setText(sum)
        // An empty date marks a new payout, so the picker is opened and accepted with its preset
        // date. An existing payout already has its date, and the picker is skipped.
        if (p.findViewById<EditText>(R.id.edit_asset_matdate).text.isEmpty()) {
            p.findViewById<View>(R.id.edit_asset_matdate).performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        // idle lets the save take effect before the caller reads the payout list or saves the
        // outer dialog.
        p.findViewById<View>(R.id.button_save).performClick()
        idle()
    }

    @Test
    fun customAssetIsCreatedEditedAndRemovedWithItsPayouts() {
        val main = startMain()
        // The add button starts the search screen, and its result is played back with
        // receiveResult; isCustom together with custom_name asks for a custom asset instead of a
        // listed one.
        main.findViewById<View>(R.id.btn_add).performClick()
        val search = shadowOf(main).nextStartedActivity
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, Intent().putExtra("isCustom", true).putExtra("custom_name", "Rent"))
        val v = main.dialog<CustomItemDialog>().requireView()
        // The name returned by the search pre-fills the custom dialog.
        assertEquals("Rent", v.findViewById<EditText>(R.id.txt_name).text.toString())
        addPayout(main, v.findViewById(R.id.add_date), "5")
        v.findViewById<View>(R.id.button_add).performClick()  // no price yet: refused
        idle()
        assertTrue(main.dialog<CustomItemDialog>().isAdded)
        // With a price of 100 the add goes through, and the asset is saved to the backend together
        // with its single payout of 5.
        v.findViewById<EditText>(R.id.price_vol_for_one).setText("100")
        v.findViewById<View>(R.id.button_add).performClick()
        waitUntil("created") { held().any { it.data.name == "Rent" } }
        val rent = held().first { it.data.name == "Rent" }.data
        // Prices are kept per currency and read back under the asset's base currency; the values
        // of payments must be exactly the 5.0 added above.
        assertEquals(100.0, rent.prices[rent.baseCurrency]!!, 0.001)
        assertEquals(listOf(5.0), rent.payments!!.values.toList())

        // edited from its own screen, which the row opens
        waitUntil("row") { (main.view<RecyclerView>(R.id.assets_rv).adapter as AssetAdapter).assets.any { it.asset.data.name == "Rent" } }
        // Tapping the card starts AssetActivity, which Robolectric does not launch itself, so it
        // is built from the started intent.
        main.row("Rent").findViewById<View>(R.id.card).performClick()
        val asset = Robolectric.buildActivity(AssetActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        Settings.premiumPurchased = true
        asset.findViewById<View>(R.id.edit_item_btn).performClick()
        val e = asset.dialog<CustomItemDialog>().requireView()
        val payouts = e.findViewById<RecyclerView>(R.id.asset_payouts)
        idle()
        // Row 0 of the payout list is the payout added at creation. Because it has a date,
        // addPayout skips the picker and only replaces the sum. The check below expects 7.0 alone,
        // so the payout was edited in place and not added.
        addPayout(asset, payouts.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.payout_card), "7")
        e.findViewById<EditText>(R.id.price_vol_for_one).setText("120")
        e.findViewById<View>(R.id.button_add).performClick()
        // The edit is confirmed by the new price, 120 in the base currency, read back from the
        // backend.
        waitUntil("edited") { held().first { it.data.name == "Rent" }.data.let { it.prices[it.baseCurrency] } == 120.0 }
        assertEquals(listOf(7.0), held().first { it.data.name == "Rent" }.data.payments!!.values.toList())

        // Removal asks for confirmation in a framework AlertDialog, unlike the AppCompat one used
        // by the asset menu; afterwards the holding is gone and the asset screen finishes.
        e.findViewById<View>(R.id.button_remove).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("removed") { held().none { it.data.name == "Rent" } && asset.isFinishing }
    }

    @Test
    fun enoughAssetsBringTheRatePromptAndPastTheFreeLimitTheLimitDialogLeadsToThePaywall() {
        listOf(1, 2, 11, 14, 7).forEach { buy(pfId, it, 1f, 1.0) }  // five assets, the free limit
        // Preset so that the single add below reaches the count that the rate prompt checks.
        Settings.assetCount = 8
        val main = startMain()
        main.findViewById<View>(R.id.btn_add).performClick()
        // A real search result from the backend, serialized with Gson, is played back as the
        // search screen's pick.
        val company = runBlocking { api.getSearchItems(name = "Severneft") }.assets.first()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("item", Gson().toJson(company)))
        idle(500)  // the add screen opens after 350 ms
        // AssetActivity is built from the intent that MainActivity started; its add goes through,
        // and the screen finishes.
        val add = Robolectric.buildActivity(AssetActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitUntil("add screen") { add.findViewById<View>(R.id.button_add) != null }
        add.findViewById<View>(R.id.button_add).performClick()
        waitUntil("added") { add.isFinishing }
        // Past the free limit, the add is followed by a limit dialog whose btn_change leads to
        // PremiumActivity.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_change).performClick()
        assertEquals(PremiumActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        // the ninth added asset: the next tab change asks for a rating; up to four stars lead to the report
        main.findViewById<View>(R.id.news_menu_item).performClick()
        idle()
        val rate = ShadowDialog.getLatestDialog()
        // A rating of 3 takes the report path, and the prompt closes itself.
        rate.findViewById<MaterialRatingBar>(R.id.rating).rating = 3f
        rate.findViewById<View>(R.id.btn_change).performClick()
        assertEquals(ReportActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertFalse(rate.isShowing)

        // two weeks on and enough assets again: five stars lead to the store, and the prompt is gone for good
        Settings.assetCount = 9
        // Moves the last prompt time back by 15 × 24 × 3600 × 1000 = 1,296,000,000 ms, which is 15
        // days and more than the two weeks.
        Settings.rateTime -= 15 * 24 * 3600 * 1000L
        main.findViewById<View>(R.id.calendar_menu_item).performClick()
        idle()
        val again = ShadowDialog.getLatestDialog()
        again.findViewById<MaterialRatingBar>(R.id.rating).rating = 5f
        again.findViewById<View>(R.id.btn_change).performClick()
        // Five stars open the store page for this app's package.
        assertEquals("market://details?id=${main.packageName}", shadowOf(main).nextStartedActivity.data.toString())
        // The counter is set to 9 again, so only the prompt's own finished state can stop it from
        // showing; assertSame proves that no new dialog appeared on the next tab change.
        Settings.assetCount = 9
        main.findViewById<View>(R.id.portfolio_menu_item).performClick()
        idle()
        assertSame(again, ShadowDialog.getLatestDialog())
    }
}
