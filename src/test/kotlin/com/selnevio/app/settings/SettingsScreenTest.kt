/*
 * Robolectric tests for the settings tab of MainActivity: the display switches, the portfolio
 * currency, the theme, news push, price and tax settings behind premium, the subscription row and
 * outside links. Data is seeded on StubServer through SelneVioApp.instance.api inside runBlocking
 * before the screen opens. Results are read from Settings, DataCache and the views. openSettings
 * opens MainActivity and follows the restart of its first load. It waits until the portfolio data
 * is in place and only then selects the settings tab, so every test starts from a settled screen.
 * pageYield switches back to the portfolio tab to read the yield of the first page. Backend work
 * runs asynchronously, so each check is polled with waitFor.
 */
package com.selnevio.app.settings

import androidx.appcompat.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selnevio.app.Backend
import com.selnevio.app.R
import com.selnevio.app.activities.BrokersActivity
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.PremiumBonusActivity
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.SelneVioApp
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.data.DividendsData
import com.selnevio.app.data.Item
import com.selnevio.app.fragments.main.PortfolioFragment
import com.selnevio.app.utils.Settings
import com.selnevio.stubserver.StubServer
import com.shawnlin.numberpicker.NumberPicker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    @Before
    fun setUp() = Backend.begin()

    /** The app's main screen with the settings tab chosen, once the profile is loaded. */
    private fun openSettings(): MainActivity {
        // The "from" extra is "settings", the same value the paywall test later expects from the
        // subscription row.
        var activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("from", "settings")).setup().get()
        // the first load restarts the screen when it brings portfolios that its pager was built without
        waitFor {
            // If the screen finished while loading, the intent it started is used to build a new
            // MainActivity. The variable is moved to that activity so the loop keeps checking the
            // screen that is live.
            if (activity.isFinishing) shadowOf(activity).nextStartedActivity?.let { activity = Robolectric.buildActivity(MainActivity::class.java, it).setup().get() }
            val pages = activity.portfolioPages()
            // Ready once the screen is open and a current portfolio is chosen (-1 means none yet).
            // The pager must either not be built or hold one page per cached portfolio.
            !activity.isFinishing && DataCache.currentPortfolioId != -1 && (pages == null || pages.size == DataCache.allPortfolios.size)
        }
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.settings_menu_item
        // tv_currency only exists once the settings fragment's view is inflated.
        waitFor { activity.findViewById<TextView>(R.id.tv_currency) != null }
        return activity
    }

    private fun MainActivity.switch(id: Int) = findViewById<Switch>(id)

    /** The portfolio tab's pager pages, once its view is up; null on another tab. */
    private fun MainActivity.portfolioPages() =
        (supportFragmentManager.findFragmentById(R.id.fragment) as? PortfolioFragment)?.takeIf { it.view != null }?.portfolios?.portfoliosFragment

    /** Back to the portfolio tab: the yield on its first page. */
    private fun MainActivity.pageYield(): String {
        findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.portfolio_menu_item
        var text = ""
        // Waits until the first page's view exists and its yield text is non-empty. The text is
        // kept in the outer variable for the return.
        waitFor {
            val page = portfolioPages()?.firstOrNull()?.view
            text = page?.findViewById<TextView>(R.id.txt_perc_portfolio)?.text?.toString().orEmpty()
            text.isNotEmpty()
        }
        return text
    }

    @Test
    fun displaySwitchesAreKeptAndChangeTheCalendarData() {
        // a dividend stock (3.08 % a year) and a currency asset, bought with own amounts
        val pid = runBlocking { SelneVioApp.instance.api.getProfile() }.portfolios.single().id
        runBlocking {
            SelneVioApp.instance.api.addItem(pid, Item(1, 80.0, 10f, null, false, null, null))
            SelneVioApp.instance.api.addItem(pid, Item(14, 1.0, 400f, null, false, null, null))
        }
        val a = openSettings()
        // the portfolio page's yield counts currency assets only with their switch on; the header keeps its own figure
        assertEquals("Yield 2.09%", a.pageYield())
        a.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.settings_menu_item
        // Returning to the settings tab inflates its view again, so the row is polled for before
        // it is tapped.
        waitFor { a.findViewById<android.view.View>(R.id.btn_currency_yield) != null }
        // The row tap turns currency yield off. The page's yield then counts the stock alone,
        // while the header shown below keeps the earlier figure.
        a.findViewById<android.view.View>(R.id.btn_currency_yield).performClick()
        assertFalse(Settings.isYieldCurrency)
        assertEquals("Yield 3.08%", a.pageYield())
        assertEquals("Yield 2.09%", a.findViewById<TextView>(R.id.txt_perc_portfolio).text.toString())
        a.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.settings_menu_item
        waitFor { a.findViewById<android.view.View>(R.id.btn_show_yield) != null }

        // The value before the row tap, to prove the tap flipped it.
        val yield = Settings.isShowYield
        a.findViewById<android.view.View>(R.id.btn_show_yield).performClick()
        // Each row is toggled once here. The year-yield row is changed through its switch
        // directly, and the others through their row buttons.
        a.switch(R.id.sw_show_year_yield).performClick()
        a.findViewById<android.view.View>(R.id.btn_currency_yield).performClick()
        a.findViewById<android.view.View>(R.id.btn_zero_count).performClick()
        // An entry is put in the payout cache before the zero-payouts row is tapped, so the empty
        // cache afterwards shows that the tap cleared it.
        DataCache.dividendsData.add(DividendsData(0L, DataCache.currentPortfolioId, mutableMapOf()))
        a.findViewById<android.view.View>(R.id.btn_zero).performClick()

        assertEquals(!yield, Settings.isShowYield)
        // the calendar's cached payouts are dropped, so it reloads them under the new rule
        assertTrue(DataCache.dividendsData.isEmpty())
        // After the taps, each switch shows its Settings flag.
        assertEquals(Settings.isShowYield, a.switch(R.id.sw_show_yield).isChecked)
        assertEquals(Settings.isShowYearYield, a.switch(R.id.sw_show_year_yield).isChecked)
        assertEquals(Settings.isYieldCurrency, a.switch(R.id.sw_currency_yields).isChecked)
        assertEquals(Settings.isShowZeroAssets, a.switch(R.id.sw_zero_count).isChecked)
        assertEquals(Settings.isShowZeroPayouts, a.switch(R.id.sw_zero).isChecked)
        // kept: a new screen reads them back
        val again = openSettings()
        assertEquals(Settings.isShowYield, again.switch(R.id.sw_show_yield).isChecked)
        assertEquals(Settings.isShowZeroAssets, again.switch(R.id.sw_zero_count).isChecked)
    }

    @Test
    fun portfolioCurrencyIsPickedAndSaved() {
        val a = openSettings()
        a.findViewById<android.view.View>(R.id.btn_currency).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val group = dialog.findViewById<android.widget.RadioGroup>(R.id.currency_group)!!
        // The first radio button whose label contains "US" is chosen, and first throws if there is
        // none.
        val usd = (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.first { it.text.contains("US") }
        usd.performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The choice is saved asynchronously, so Settings is polled first and then the row's text.
        waitFor { Settings.getPortfolioCurrency() == "USD" }
        waitFor { a.findViewById<TextView>(R.id.tv_currency).text == "USD" }
    }

    @Test
    fun themeSwitchRestartsInTheOtherTheme() {
        // Starting from light makes the switch go to dark. The switch saves the style and restarts
        // the screen by starting MainActivity and finishing itself.
        Settings.setStyle("light")
        val a = openSettings()
        a.switch(R.id.sw_theme).performClick()
        assertEquals("dark", Settings.getStyle())
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun newsPushIsSavedOnTheBackendAndFlipsOnlyOnSuccess() {
        val a = openSettings()
        val before = Settings.isPushingNews
        a.switch(R.id.sw_news).performClick()
        // The flag changes only after the backend accepts the change, so it is polled.
        waitFor { Settings.isPushingNews != before }
        // a refused call leaves the flag as it was and says so
        Settings.sid = "unknown"
        a.findViewById<android.view.View>(R.id.btn_news).performClick()
        // The refusal shows the error_connection text in the snackbar. The flag and the switch
        // keep the value from the first flip.
        waitFor { a.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == a.getString(R.string.error_connection) }
        assertEquals(!before, Settings.isPushingNews)
        assertEquals(!before, a.switch(R.id.sw_news).isChecked)
    }

    @Test
    fun priceAndTaxesNeedPremiumOtherwiseThePaywallOpens() {
        val a = openSettings()
        // Without premium, both rows open PremiumActivity with a "from" value naming the row.
        // Neither setting changes, so market price stays on and taxes stay off.
        a.findViewById<android.view.View>(R.id.btn_price).performClick()
        var next = shadowOf(a).nextStartedActivity
        assertEquals(PremiumActivity::class.java.name, next.component?.className)
        assertEquals("edit_price", next.getStringExtra("from"))
        a.findViewById<android.view.View>(R.id.btn_taxes).performClick()
        next = shadowOf(a).nextStartedActivity
        assertEquals("taxes", next.getStringExtra("from"))
        assertTrue(Settings.isMarketPrice())
        assertFalse(Settings.isTaxes())
    }

    @Test
    fun priceTaxesAndTaxPercentAreSetWithPremium() {
        val a = openSettings()
        // a subscriber from now on, as the profile read after a validated purchase says
        StubServer.subscribe(Settings.sid, "YEARLY")
        // Reloading the profile brings the subscription into the app, so the premium rows act
        // instead of opening the paywall.
        runBlocking { Web.requestProfile() }
        a.findViewById<android.view.View>(R.id.btn_price).performClick()
        // The price row switches from market price to the user's own price, and tv_price shows the
        // user string.
        assertFalse(Settings.isMarketPrice())
        assertEquals(a.getString(R.string.user), a.findViewById<TextView>(R.id.tv_price).text.toString())
        a.findViewById<android.view.View>(R.id.btn_taxes).performClick()
        // Taxes are saved to the backend, so the test waits until the cached portfolio settings
        // show hasFee.
        waitFor { DataCache.currentPortfolio.settings?.hasFee == true }

        // The percent before editing, to prove the swipe picked a different value.
        val percent = Settings.getPercentTaxes()
        a.findViewById<android.view.View>(R.id.tv_edit_taxes).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val picker = dialog.findViewById<NumberPicker>(R.id.number_picker)
        // the user swipes the wheel by one item (the dialog's wheel is laid out at a phone's size first)
        picker.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        picker.layout(0, 0, 600, 200)
        picker.scrollBy(200, 0)
        val picked = picker.value
        assertTrue(picked != percent)
        dialog.findViewById<android.view.View>(R.id.btn_ok).performClick()
        // The row shows the picked number followed by a percent sign, so 15 would read "15%".
        assertEquals("$picked%", a.findViewById<TextView>(R.id.tv_texas).text.toString())
        // The percent reaches the cached portfolio settings only after the backend saves it.
        waitFor { DataCache.currentPortfolio.settings?.feePercent == picked }
        assertTrue(DataCache.currentPortfolio.settings!!.hasFee)
        // OK without a swipe keeps the percent the wheel opened on
        a.findViewById<android.view.View>(R.id.tv_edit_taxes).performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btn_ok).performClick()
        assertEquals("$picked%", a.findViewById<TextView>(R.id.tv_texas).text.toString())
        // kept through the reloads of a new start
        val again = openSettings()
        assertTrue(again.switch(R.id.sw_taxes).isChecked)
        assertFalse(again.switch(R.id.sw_price).isChecked)
    }

    @Test
    fun subscriptionRowOpensThePaywallOrWithPremiumTheBonusScreen() {
        val a = openSettings()
        // Without premium, the row opens the paywall with "from" set to "settings". After
        // premiumPurchased is set, the same row opens the bonus screen, so the flag is read at tap
        // time.
        a.findViewById<android.view.View>(R.id.btn_subscription).performClick()
        val paywall = shadowOf(a).nextStartedActivity
        assertEquals(PremiumActivity::class.java.name, paywall.component?.className)
        assertEquals("settings", paywall.getStringExtra("from"))
        Settings.premiumPurchased = true
        a.findViewById<android.view.View>(R.id.btn_subscription).performClick()
        assertEquals(PremiumBonusActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun linksOpenWhereTheyPoint() {
        // The locale is set before the screen is built. The cashback link is then checked by its
        // prefix only.
        Settings.locale = "ru"
        val a = openSettings()
        // Clicks a view and returns the intent it started, taking it off the queue.
        fun tap(id: Int): Intent {
            a.findViewById<android.view.View>(id).performClick()
            return shadowOf(a).nextStartedActivity
        }
        assertEquals("https://app-docs.example/privacy", tap(R.id.btn_privacy_policy).dataString)
        assertEquals("https://app-docs.example/eula", tap(R.id.btn_terms_of_use).dataString)
        assertEquals(BrokersActivity::class.java.name, tap(R.id.btn_brokers).component?.className)
        a.findViewById<android.view.View>(R.id.btn_percent_cashback).performClick()
        // The cashback row opens a dialog, and its btn_change button starts the link.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btn_change).performClick()
        assertTrue(shadowOf(a).nextStartedActivity.dataString!!.startsWith("https://ndflka.ru/"))
        // the social app is there
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleChannel"))
        shadowOf(a.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        // With checkActivities(true), starting an intent that nothing resolves fails. Only the web
        // address gets a resolver, so the telegram row's own intent finds no handler and the row
        // shows a snackbar.
        shadowOf(a.application).checkActivities(true)
        a.findViewById<android.view.View>(R.id.btn_telegram).performClick()
        waitFor { a.window.decorView.findViewById<android.view.View>(com.google.android.material.R.id.snackbar_action) != null }
        // the app is missing: a snackbar offers the web page
        val action = a.window.decorView.findViewById<android.widget.Button>(com.google.android.material.R.id.snackbar_action)
        action.performClick()
        // The snackbar action opens the same address as the registered web intent.
        assertEquals(web.dataString, shadowOf(a).nextStartedActivity.dataString)
    }
}
