/*
 * The app's main screen hosts four tab fragments (portfolio, charts, news, settings) that bottom
 * navigation swaps into one container. Each selection is saved to Settings.navigationPosition,
 * which onResume restores, and is appended to the shared tabsHistory list that onBackPressed
 * walks. onCreate uses Settings and DataCache flags to pick one-time dialogs or screens to open
 * first. Portfolio edits, removals and cut/copy call Web on background coroutines and then refresh
 * currentFragment on the main thread. Any failure goes to one CoroutineExceptionHandler, which
 * loads the cached profile and shows a retry snackbar. onActivityResult chains the add-asset flow:
 * company search, then AssetActivity, then either a snackbar or a return to search.
 */
package com.selnevio.app.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.activities.asset.AssetActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Asset
import com.selnevio.app.data.Company
import com.selnevio.app.data.History
import com.selnevio.app.data.Portfolio
import com.selnevio.app.dialogs.RatingAppDialog
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.fragments.CustomItemDialog
import com.selnevio.app.fragments.EditPortfolioDialog
import com.selnevio.app.fragments.MenuItemDialog
import com.selnevio.app.fragments.main.ChartsFragment
import com.selnevio.app.fragments.main.MainActivityFragment
import com.selnevio.app.fragments.main.NewsFragment
import com.selnevio.app.fragments.main.PortfolioFragment
import com.selnevio.app.fragments.main.SettingsFragment
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(),
    FragmentManager.OnBackStackChangedListener {

    /**
     * One instance of each tab fragment lives as long as the activity; every tab switch puts the
     * same instance back into the container.
     */
    private val portfolioFragment = PortfolioFragment()
    private val chartFragment = ChartsFragment()
    private val newsFragment = NewsFragment()
    private val settingsFragment = SettingsFragment()

    /**
     * Set by openFragment and openFragmentWithArgs; updateData, the retry snackbar and the error
     * handler refresh whichever fragment it holds.
     */
    var currentFragment: MainActivityFragment = portfolioFragment

    var isOffline = false
    /**
     * While true, the navigation listener rejects tab changes and the selected item stays as it
     * was.
     */
    var isShowDialog = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so any theme it applies is in place when
        // the layout inflates.
        setTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // This block and the next both need DataCache.isFirstStart and clear it. If the
        // subscriptions dialog shows, the login screen is skipped on this start.
        if (DataCache.activeSubscriptionsType.size > 1 && DataCache.isFirstStart && Settings.isShowSubscriptionsDialog) {
            DataCache.isFirstStart = false
            showSubscriptionsDialog()
        }

        if (Settings.doYouHaveUnlimit() && DataCache.isFirstStart && Settings.isShowSyncDialog && !Settings.isLogin) {
            DataCache.isFirstStart = false
            openLogin()
        }

        // Must run before the navigation listener can fire, because the listener reads
        // editPortfolioDialog.isAdded; reading a lateinit property before it is set throws.
        editPortfolioDialog = EditPortfolioDialog(this)

        // The premium screen opens only for a non-premium user who is not on a first start and
        // came in with "from" equal to "splash" or "splash_with_portfolio".
        if (!Settings.isFirstStart && !Settings.isPremiumPurchased
            && intent.getStringExtra("from") != "settings" && (intent.getStringExtra("from") == "splash" || intent.getStringExtra(
                "from"
            ) == "splash_with_portfolio")
        ) {
            // The no-argument Handler posts on the main looper; after 1000 ms the premium screen
            // starts on top of this one.
            Handler().postDelayed({
                startActivity(Intent(this, PremiumActivity::class.java)
                    .putExtra("from", "start_with_portfolio"))
            }, 1000)
        }

        // One-shot: openLostPremiumDialog clears Settings.isShowLostPremium before it shows the
        // dialog.
        if (Settings.isShowLostPremium) openLostPremiumDialog()

        // Clears both onboarding flags before TutorialActivity starts, so it opens only once.
        if (Settings.isFirstOpenOnboarding) {
            Settings.isFirstStart = false
            Settings.openOnboarding = false
            showHelpDialog()
        }

        // Returning false keeps the old item selected; returning true lets the new item be
        // highlighted after its fragment has been swapped in.
        bottom_nav.setOnNavigationItemSelectedListener {
            if (editPortfolioDialog.isAdded || isShowDialog) {
                return@setOnNavigationItemSelectedListener false
            }

            // The rate prompt is checked on every accepted tab change, before the tab switch
            // happens.
            if (isShowRateApp()) showRateApp()

            when (it.itemId) {
                R.id.calendar_menu_item -> {
                    Log.d(DataCache.TAP_TAG, "calendar_menu_item ${componentName.shortClassName}")
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationChooseCalendar)
                    Settings.navigationPosition = R.id.calendar_menu_item
                    openFragment(chartFragment, R.id.calendar_menu_item)
                }
                R.id.news_menu_item -> {
                    Log.d(DataCache.TAP_TAG, "news_menu_item ${componentName.shortClassName}")
                    Settings.navigationPosition = R.id.news_menu_item
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationChooseNews)
                    openFragment(newsFragment, R.id.news_menu_item)

                }
                R.id.settings_menu_item -> {
                    Log.d(DataCache.TAP_TAG, "settings_menu_item ${componentName.shortClassName}")
                    Settings.navigationPosition = R.id.settings_menu_item
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationChooseSettings)
                    openFragment(settingsFragment, R.id.settings_menu_item)
                }
                else -> {
                    // Picking the portfolio tab resets the history, so openFragment leaves it
                    // holding just the portfolio item id.
                    tabsHistory.clear()
                    Log.d(DataCache.TAP_TAG, "portfolio_menu_item ${componentName.shortClassName}")
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationChoosePortfolio)
                    Settings.navigationPosition = R.id.portfolio_menu_item
                    openFragment(portfolioFragment, R.id.portfolio_menu_item)
                }
            }
            true
        }

        bottom_nav.performClick()
    }

    private fun openLostPremiumDialog() {
        Settings.isShowLostPremium = false
        // The resolved theme background is stored in a shared TypedValue, and its resourceId
        // paints the dialog window after show(). Fields declared further down are already set,
        // because property initializers run when the activity is constructed, before onCreate.
        theme.resolveAttribute(R.attr.background, backgroundSyncDialog, true)
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.lost_premium_message)
        builder.setPositiveButton(R.string.help_ok) { dialog, _ -> }
        val d = builder.create()
        d.show()
        d.window?.setBackgroundDrawableResource(backgroundSyncDialog.resourceId)
    }

    /**
     * 1,209,600 seconds × 1000 gives 1,209,600,000 ms, which is fourteen days. This fits in Int
     * (max 2,147,483,647) and is widened to Long when compared.
     */
    private val TWO_WEEK_TIMESTAMP = 1209600 * 1000

    /**
     * Needs more than 8 counted assets and rateTime not equal to -1. rateTime must then be 0 or
     * more than two weeks old. Example: after showRateApp stamps time T, a check at T+10 days is
     * false and one at T+15 days is true, provided assetCount has passed 8 again.
     */
    private fun isShowRateApp(): Boolean {
        return Settings.assetCount > 8 && Settings.rateTime != -1L &&
                (Settings.rateTime == 0L || CalendarUtils.getCurrentTimeInMillis() - Settings.rateTime > TWO_WEEK_TIMESTAMP)
    }

    private fun showRateApp() {
        // Resetting the counter and stamping the time means the next prompt waits for both
        // conditions again.
        Settings.assetCount = 0
        Settings.rateTime = CalendarUtils.getCurrentTimeInMillis()
        val dialog = RatingAppDialog(this)
        // Tries the market: URI first. If no activity handles it, ActivityNotFoundException falls
        // back to the store's web page for the same package id.
        dialog.openMarket = {
            val uri = Uri.parse("market://details?id=$packageName")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // To count with Play market backstack, After pressing back button,
            // to taken back to our application, we need to add following flags to intent.
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }
        }
        dialog.openReport = {
            startActivity(Intent(this, ReportActivity::class.java))
        }
        dialog.customDialog.show()
    }

    override fun onResume() {
        super.onResume()
        // Setting selectedItemId runs the navigation listener, which replaces the fragment and
        // adds the tab to tabsHistory again on every resume.
        bottom_nav.selectedItemId = Settings.navigationPosition
    }

    private fun openCustomDialog(customName: String) {
        val customDialog = CustomItemDialog(this)
        if (customDialog.isAdded) return
        customDialog.customName = customName
        // When the custom-item dialog closes, the portfolio list refreshes, but only if that
        // fragment is attached.
        customDialog.onDismiss = { updatePortfolioFragment() }

        customDialog.onCreate = {}

        customDialog.show(supportFragmentManager, "new_dialog")
    }

    /**
     * The asset and the optional history go to AssetActivity as Gson JSON extras. A RESULT_OK
     * reply under UPDATE_ASSETS makes onActivityResult call updateData.
     */
    private fun openAssetDialog(item: Asset, history: History? = null) {
        val intent = Intent(this, AssetActivity::class.java)
        intent.putExtra("asset", Gson().toJson(item))
        if (history != null) intent.putExtra("history", Gson().toJson(history))
        startActivityForResult(intent, UPDATE_ASSETS)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    private fun showHelpDialog(): Boolean {
        val intent = Intent(this, TutorialActivity::class.java)
        startActivity(intent)
        return true
    }

    companion object {
        /**
         * It lives in the companion object, so every MainActivity instance shares it, including
         * the one started by resetMainActivity or the GET_LUCKY restart.
         */
        var tabsHistory = arrayListOf<Int>()

        /**
         * Request codes matched in onActivityResult.
         */
        val ADD_ITEM_CODE = 696
        val UPDATE_ASSETS = 989
        val ADD_ASSET = 757
    }

    fun openEditItem(item: Asset) {
        openAssetDialog(item)
    }

    /**
     * Created once in onCreate and reused. The isAdded guard stops a second show while the dialog
     * is already attached.
     */
    lateinit var editPortfolioDialog: EditPortfolioDialog
    fun openEditPortfolioDialog(portfolio: Portfolio) {
        if (editPortfolioDialog.isAdded) return
        editPortfolioDialog.portfolio = portfolio
        // The callbacks are reassigned on every open, so they capture the id of the portfolio just
        // passed in.
        editPortfolioDialog.onSave = {
            Log.d(DataCache.TAP_TAG, "editPortfolioDialog onSave ${componentName.shortClassName}")
            editPortfolioName(portfolio.id, it)
        }
        editPortfolioDialog.onUpdate = { updateData(currentFragment) }
        editPortfolioDialog.onRemove = {
            Log.d(DataCache.TAP_TAG, "editPortfolioDialog onRemove ${componentName.shortClassName}")
            removePortfolio(portfolio.id)
        }
        editPortfolioDialog.show(supportFragmentManager, "edit_dialog")
    }

    private fun removePortfolio(portfolioId: Int) {
        // A new scope is made for each call and is not tied to the activity's lifecycle. If
        // Web.removePortfolio throws, the handler runs and the main-thread refresh below is
        // skipped.
        CoroutineScope(Job() + handler).launch {
            Web.removePortfolio(portfolioId)
            // The child coroutine inherits the parent's Job and handler and only switches to the
            // main dispatcher for UI work.
            launch(Dispatchers.Main) {
                updateData(currentFragment)
            }
        }
    }

    private fun editPortfolioName(
        portfolioId: Int,
        name: String
    ) {
        // Same pattern as removePortfolio: the network call runs in the background, then the
        // current fragment refreshes on the main thread. A failure goes to the handler instead.
        CoroutineScope(Job() + handler).launch {
            Web.editPortfolioName(portfolioId, name)
            launch(Dispatchers.Main) {
                updateData(currentFragment)
            }
        }
    }

    /**
     * Shared by every background launch in this class. It may run on a worker thread, so it moves
     * to the main dispatcher before marking offline, loading the cached profile, showing the retry
     * snackbar and redrawing.
     */
    val handler = CoroutineExceptionHandler { _, _ ->
        CoroutineScope(Dispatchers.Main).launch {
            isOffline = true
            DataCache.loadCacheProfile()
            onErrorSnack()
            currentFragment.updateContent()
        }
    }

    private fun showSubscriptionsDialog() {
        val checkBoxView = View.inflate(this, R.layout.checkbox, null)
        val checkBox = checkBoxView.findViewById<CheckBox>(R.id.checkbox)
        theme.resolveAttribute(R.attr.background, backgroundShareDialog, true)
        checkBox.setOnClickListener {
            // Each click flips the flag. This dialog opens only while the flag is true, so
            // checking the box sets it to false and unchecking sets it back to true.
            Settings.isShowSubscriptionsDialog = !Settings.isShowSubscriptionsDialog
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.congrats)
        builder.setMessage(R.string.much_more_subscriptions)
        builder.setView(checkBoxView)
        builder.setPositiveButton("OK") { dialog, which -> }
        val d = builder.create()
        d.show()
        d.window?.setBackgroundDrawableResource(backgroundShareDialog.resourceId)
    }

    private fun openFragment(fragment: Fragment, index: Int) {
        // The cast throws ClassCastException for a fragment that is not a MainActivityFragment;
        // all four tab fields are.
        currentFragment = fragment as MainActivityFragment
        val transaction = supportFragmentManager.beginTransaction()
        // Every open is appended, even a repeat of the tab already shown, so the list can hold
        // duplicates.
        tabsHistory.add(index)
        transaction.replace(R.id.fragment, fragment)
        // commit() schedules the replacement; it runs asynchronously on the main thread, not right
        // away.
        transaction.commit()
    }

    private fun openFragmentWithArgs(fragment: Fragment, index: Int, args: Bundle?) {
        currentFragment = fragment as MainActivityFragment
        fragment.arguments = args
        val transaction = supportFragmentManager.beginTransaction()
        tabsHistory.add(index)
        transaction.replace(R.id.fragment, fragment)
        transaction.commit()
    }

    fun updatePortfolioFragment() {
        // Does nothing when the portfolio fragment is not attached, for example while another tab
        // is shown.
        if (!portfolioFragment.isAdded) return
        portfolioFragment.updateContent()
    }

    /**
     * The parameter hides the property, so the fragment passed at call time is refreshed even if
     * the tab changes during the request. Profile and chart data are fetched only for the
     * portfolio; other fragments just redraw. The chart range ends 1 ms before endDate, and a null
     * date becomes 0, so the end becomes -1.
     */
    fun updateData(currentFragment: MainActivityFragment) {
        CoroutineScope(Job() + handler).launch {
            if (currentFragment is PortfolioFragment) {
                Web.requestProfile()
                Web.requestChart(
                    DataCache.currentPortfolioId,
                    CalendarUtils.startDate?.time ?: 0L,
                    (CalendarUtils.endDate?.time ?: 0L) - 1
                )
            }
            launch(Dispatchers.Main) {
                isOffline = false
                currentFragment.updateContent()
            }
        }
    }


    fun onErrorSnack() {
        val fragment = this.findViewById<ViewGroup>(R.id.fragment)
        // Returns without a snackbar when the container has no child view yet.
        val contentLayout: ViewGroup =
            fragment?.getChildAt(0) as ViewGroup? ?: return
        val snack = Snackbar.make(
            contentLayout,
            R.string.error_connection,
            Snackbar.LENGTH_INDEFINITE
        )
        // The Retry action refreshes whatever currentFragment is when tapped. The snackbar stays
        // until that tap or a dismissal.
        snack.setAction(R.string.repeat) {
            updateData(currentFragment)
        }
        snack.show()
    }

    fun onCallSnack(message: String) {
        val fragment = this.findViewById<ViewGroup>(R.id.fragment)
        // The cast is non-null here, so an empty container throws instead of returning quietly as
        // onErrorSnack does.
        val contentLayout = fragment?.getChildAt(0) as ViewGroup
        val snack = Snackbar.make(
            contentLayout,
            message,
            Snackbar.LENGTH_SHORT
        )
        snack.show()
    }

    /**
     * Request code for a screen whose RESULT_OK reply with "is_resent" true restarts this
     * activity.
     */
    val GET_LUCKY = 431

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == UPDATE_ASSETS && resultCode == RESULT_OK) {
            updateData(currentFragment)
        }

        if (requestCode == ADD_ASSET && resultCode == RESULT_OK && data != null) {
            // Sent back by AssetActivity, which was started by openAddItemDialog.
            val isAddedAsset = data.getBooleanExtra("is_added_asset", false)
            val msg = data.getStringExtra("snack_message") ?: ""
            val searchTxt = data.getStringExtra("search_txt") ?: ""
            // If an asset was added and a message came back, a short snackbar shows it. Otherwise
            // company search reopens with the previous search text, whose own result comes back
            // under ADD_ITEM_CODE.
            if (isAddedAsset && msg.isNotEmpty()) {
                onCallSnack(msg)
            } else {
                val intent = Intent(this, CompaniesActivity::class.java)
                intent.putExtra("search_txt", searchTxt)
                startActivityForResult(intent, ADD_ITEM_CODE)
            }
        }

        if (requestCode == GET_LUCKY && resultCode == RESULT_OK && data != null) {
            val isResent = data.getBooleanExtra("is_resent", false)
            if (isResent) {
                // finish() and then a new instance: the screen rebuilds, while tabsHistory and
                // Settings.navigationPosition survive.
                finish()
                startActivity(Intent(this, MainActivity::class.java))
            }
        }

        if (requestCode == ADD_ITEM_CODE && resultCode == RESULT_OK) {
            Settings.navigationPosition = R.id.portfolio_menu_item
            // Setting selectedItemId runs the navigation listener, which clears tabsHistory and
            // shows the portfolio tab before the add flow goes on.
            bottom_nav.selectedItemId = Settings.navigationPosition

            val isCustom = data?.getBooleanExtra("isCustom", false) ?: false
            val searchTxt = data?.getStringExtra("search_text") ?: ""

            if (!isCustom) {
                val gson = Gson()
                // The chosen company arrives as Gson JSON under "item". The custom path uses
                // "custom_name" instead.
                val asset = gson.fromJson(data?.getStringExtra("item") ?: "", Company::class.java)
                // The 350 ms delay lets the tab switch above happen before AssetActivity is
                // launched in ADD_ASSET mode.
                Handler().postDelayed({
                    openAddItemDialog(asset, searchTxt)
                }, 350)
            } else {
                openCustomDialog(data?.getStringExtra("custom_name") ?: "")
            }
        }
    }

    private fun openAddItemDialog(item: Company, searchTxt: String) {
        val intent = Intent(this, AssetActivity::class.java)
        intent.putExtra("from", "edit_price")
        intent.putExtra("company", Gson().toJson(item))
        intent.putExtra("search_txt", searchTxt)
        // Tells AssetActivity it is adding an asset, so its RESULT_OK comes back under ADD_ASSET.
        intent.putExtra("type", AssetActivity.OptionType.ADD_ASSET.toString())
        startActivityForResult(intent, ADD_ASSET)
    }

    override fun onBackStackChanged() {

    }

    override fun onBackPressed() {
        // A back press shows the premium screen in a fresh task and closes this one if the user is
        // not premium and on the portfolio, or if there is no tab history. A premium user on the
        // portfolio gets the default back behaviour. Otherwise the oldest recorded tab is removed
        // and selected; the listener records it again, so when it is not the portfolio the history
        // is then emptied and the next back press closes the screen.
        if ((!Settings.isPremiumPurchased && portfolioFragment.isVisible) || tabsHistory.isEmpty()) {
            val intent = Intent(this, PremiumActivity::class.java)
            intent.putExtra("from", "close")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        } else if (portfolioFragment.isVisible) super.onBackPressed()
        else {
            bottom_nav.selectedItemId = tabsHistory.removeAt(0)
            if (Settings.navigationPosition != R.id.portfolio_menu_item) tabsHistory.clear()
        }
    }

    fun openLogin() {
        startActivity(Intent(this, AuthActivity::class.java))
    }

    /**
     * Builds the per-asset menu: cut/copy, a jump to the calendar for this company, and removal
     * unless the portfolio is the TOTAL type.
     */
    fun openMenuItem(item: Asset, portfolio: Portfolio) {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToItemMenu)
        val menuDialog = MenuItemDialog(this, item)
        menuDialog.onCutCopy = { asset, choosePortfolio, type ->
            CoroutineScope(Job() + handler).launch {
                // Moves or copies the asset into the chosen portfolio on a background coroutine; a
                // failure goes to the shared handler.
                Web.cutCopyAsset(asset.companyId, choosePortfolio.id, type)
                launch(Dispatchers.Main) {
                    // If the target portfolio has no name, return@launch skips both the snackbar
                    // and the portfolio refresh.
                    onCutCopySnack(asset.data.name, choosePortfolio.name ?: return@launch, type)
                    updatePortfolioFragment()
                }
            }
        }
        menuDialog.onCalendarItem = {
            Settings.navigationPosition = R.id.calendar_menu_item
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToCalendarForItem)
            val bundle = Bundle().apply { putInt("company_id", it.companyId) }
            openFragmentWithArgs(chartFragment, R.id.calendar_menu_item, bundle)
            bottom_nav.selectedItemId = Settings.navigationPosition
        }
        if (portfolio.type == Enums.PortfolioType.TOTAL) {
            menuDialog.onRemove = null
        } else {
            menuDialog.onRemove = {
                showRemoveDialog(item.data)
            }
        }
        menuDialog.show(supportFragmentManager, "edit_dialog")
    }

    private fun onCutCopySnack(assetName: String, portfolioName: String, type: Enums.CutCopyType) {
        // COPY picks the "copied" string; any other type picks "moved". Both are formatted with
        // the asset name and the portfolio name.
        val msg = SelneVioApp.instance.getString(
            if (type == Enums.CutCopyType.COPY) R.string.copied_in_portfolio
            else R.string.moved_in_portfolio, assetName, portfolioName
        )
        // This snackbar is anchored to the root of the activity layout, not to the tab container
        // as in onErrorSnack and onCallSnack.
        val fragment =
            (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup
        val snack = Snackbar.make(
            fragment,
            msg,
            Snackbar.LENGTH_SHORT
        )
        snack.show()
    }

    /**
     * Clears cached news and restarts with "from" set to "settings", which keeps onCreate from
     * opening the premium screen.
     */
    fun resetMainActivity() {
        DataCache.news.clear()
        finish()
        startActivity(Intent(this, MainActivity::class.java).putExtra("from", "settings"))
    }

    /**
     * The default times are read from CalendarUtils when the call is made, then passed in epoch
     * milliseconds with the total.
     */
    fun openPieChart(
        total: Double,
        startTime: Long = CalendarUtils.startDate.time,
        endTime: Long = CalendarUtils.endDate.time
    ) {
        val intent = Intent(SelneVioApp.instance, AnalyticActivity::class.java).apply {
            putExtra("start_time", startTime)
            putExtra("end_time", endTime)
            putExtra("total", total)
        }
        startActivity(intent)
    }

    private val backgroundRemoveDialog = TypedValue()

    fun showRemoveDialog(item: Company) {
        theme.resolveAttribute(R.attr.background, backgroundRemoveDialog, true)
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.delete_confirm)
        builder.setMessage(R.string.delete_history_message)
        // Web.removeAsset is called straight from the click handler, not in a coroutine, and the
        // portfolio refresh is posted 350 ms later.
        builder.setPositiveButton("OK") { _, _ ->
            Web.removeAsset(item.id)
            Handler().postDelayed({ updatePortfolioFragment() }, 350)
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> }
        val d = builder.create()
        d.show()
        d.window?.setBackgroundDrawableResource(backgroundRemoveDialog.resourceId)
    }

    private val backgroundSyncDialog = TypedValue()

    private fun pleaseSync() {
        theme.resolveAttribute(R.attr.background, backgroundSyncDialog, true)
        val checkBoxView = View.inflate(this, R.layout.checkbox, null)
        val checkBox = checkBoxView.findViewById<CheckBox>(R.id.checkbox)
        checkBox.setOnClickListener {
            // Flips the sync-dialog flag on each checkbox click, the same toggle as the
            // subscriptions dialog.
            Settings.isShowSyncDialog = !Settings.isShowSyncDialog
        }
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.please_sync)
        builder.setView(checkBoxView)
        builder.setPositiveButton("OK") { dialog, _ -> openLogin() }
        builder.setNeutralButton(R.string.cancel) { dialog, _ -> }
        builder.setOnCancelListener {}
        val d = builder.create()
        d.show()
        d.window?.setBackgroundDrawableResource(backgroundSyncDialog.resourceId)
    }

    private val backgroundShareDialog = TypedValue()

    /**
     * Asks for confirmation; OK hands this activity to ShareActions.sharePortfolio, and Cancel
     * just closes the dialog.
     */
    fun openShareDialog() {
        theme.resolveAttribute(R.attr.background, backgroundShareDialog, true)
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.share_portfolio)
        builder.setPositiveButton("OK") { dialog, which -> ShareActions.sharePortfolio(this) }
        builder.setNegativeButton(R.string.cancel) { dialog, which -> }
        val d = builder.create()
        d.show()
        d.window?.setBackgroundDrawableResource(backgroundShareDialog.resourceId)
    }
}
