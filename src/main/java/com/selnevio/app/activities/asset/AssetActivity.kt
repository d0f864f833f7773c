/*
 * Shows one portfolio asset in a tabbed pager: the intent supplies the asset, company, history and
 * mode as JSON or strings, the header is filled from them, and then a background load fetches
 * dividends, types and messages before the pager is built. The ViewAdapter chooses five pages when
 * editing or three when adding, and the activity acts as the hub its fragments call back into to
 * edit comments, add or update the item, or jump to the history tab. Network work runs in
 * coroutines that share one exception handler, which drops to cached dividends and offline mode on
 * failure. currentAsset and company are the shared state, and each edit path rewrites them before
 * refreshing the header or the details page.
 */
package com.selnevio.app.activities.asset

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.cache.CacheProfile
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Asset
import com.selnevio.app.data.Company
import com.selnevio.app.data.EditItem
import com.selnevio.app.data.History
import com.selnevio.app.data.MessageResponse
import com.selnevio.app.data.Yearly
import com.selnevio.app.dialogs.LimitDialog
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.extensions.toDoubleValue
import com.selnevio.app.fragments.CustomItemDialog
import com.selnevio.app.utils.DrawableUtils
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson

import java.util.Calendar
import java.util.TimeZone

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AssetActivity : AppCompatActivity() {
    /**
     * Chooses the page set (see ViewAdapter.getCurrentPageList) and what Back returns to the
     * caller.
     */
    enum class OptionType {
        EDIT_ASSET, ADD_ASSET
    }

    enum class PageType {
        DETAILS, REVIEW, HISTORY, SETTINGS, COMMENTS
    }

    lateinit var adapter: ViewAdapter
    private var historyType: Enums.TransactionType? = null
    /**
     * Built while the activity object is constructed, so it holds this activity from the start;
     * openDayLimitDialog only shows it.
     */
    private var dayLimitDialog = LimitDialog(this@AssetActivity, LimitDialog.Type.DAILY_LIMIT)

    private var optionType = OptionType.EDIT_ASSET
    var messageList: ArrayList<MessageResponse> = arrayListOf()

    var company: Company? = null
    var currentAsset: Asset? = null
    var history: History? = null
    var isOffline: Boolean = false
    /**
     * Computed once per activity in the GMT+03:00 zone; getData asks for the year window from
     * THIS_YEAR - 2 to THIS_YEAR + 1, four years in all.
     */
    val THIS_YEAR = Calendar.getInstance(TimeZone.getTimeZone("GMT+03:00")).get(Calendar.YEAR)

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_portfolio_item)
        DataCache.messages = CacheProfile.messages
        val assetJson = intent.getStringExtra("asset") ?: ""
        // A missing or empty "asset" extra leaves currentAsset null, which is the adding case that
        // editCommentItem checks for.
        if (assetJson.isNotEmpty()) currentAsset = Gson().fromJson(assetJson, Asset::class.java)

        val companyJson = intent.getStringExtra("company") ?: ""
        // An explicit "company" extra wins; otherwise the company comes from the parsed asset, and
        // it stays null if neither extra was given.
        company = if (companyJson.isNotEmpty()) {
            Gson().fromJson(companyJson, Company::class.java)
        } else {
            currentAsset?.data
        }
        val optionTypeStr = intent.getStringExtra("type")
        // A missing extra means EDIT_ASSET, but a string that is not an enum name makes valueOf
        // throw IllegalArgumentException.
        optionType = OptionType.valueOf(optionTypeStr ?: "EDIT_ASSET")

        val historyJson = intent.getStringExtra("history") ?: ""
        if (historyJson.isNotEmpty()) history = Gson().fromJson(historyJson, History::class.java)

        setInfo()
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        // The bar stays visible until initLayout hides it, which happens on both the success path
        // and the failure path.
        progressBar.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.close).setOnClickListener { onBackPressed() }

        // The bitmap for the company code is circle-cropped into the header icon, and the default
        // icon is shown if the load fails.
        ShareActions.getBitmap(company?.companyCode) { bitmap ->
            Glide.with(SelneVioApp.instance)
                .load(bitmap)
                .apply(RequestOptions.circleCropTransform())
                .error(DrawableUtils.getDefIcon())
                .into(findViewById<ImageView>(R.id.icon))
        }

         findViewById<LinearLayout>(R.id.edit_item_btn).setOnClickListener {
                 // Users without premium are sent to PremiumActivity with the same "from" extra
                 // that openPremiumActivity uses, instead of opening the editor.
                 if(!Settings.isPremiumPurchased) {
                     val intent = Intent(this, PremiumActivity::class.java)
                     intent.putExtra("from", "edit_price")
                     startActivity(intent)
                 } else editCustomItem(company)
             }



        // Runs after setInfo, so the header shows intent data while the pages wait for the
        // network.
        getData()
    }

    /**
     * Every coroutine started with this handler lands here on failure, not only getData. Each
     * failure switches to cached dividends, sets offline mode, rebuilds the pager and shows the
     * connection snack.
     */
    val handler = CoroutineExceptionHandler { _, _ ->
        CoroutineScope(Dispatchers.Main).launch {
            DataCache.dividendsDataForAssets = CacheProfile.dividendsForAssets
            isOffline = true
            initLayout()
            onErrorSnack()
        }
    }
    private fun getData() {
        // Each call builds its own scope from a fresh Job plus handler, so any thrown call below
        // ends in the handler's offline path.
        CoroutineScope(Job() + handler).launch {
            val companyId = ArrayList<Int>()
            // add returns true, so the elvis only fires when the company or its id is null, and
            // then nothing loads and the spinner keeps running.
            company?.id?.let { companyId.add(it) } ?: return@launch
            val years = ArrayList<Int>()
            years.add(THIS_YEAR - 2)
            years.add(THIS_YEAR - 1)
            years.add(THIS_YEAR)
            years.add(THIS_YEAR + 1)

            val yearly = Yearly(companyId, years)
            // Only the dividends and types requests run here; their results are not used in this
            // method, and messageList is the only value kept.
            Web.getDivForAsset(yearly)
            Web.getTypes()
            messageList = Web.getMessagesByAssetId(company?.id ?: return@launch)

            // A child of the outer coroutine moved to the main thread, because initLayout touches
            // views.
            launch(Dispatchers.Main) {
                isOffline = false
                initLayout()
            }
        }
    }

    private fun setInfo() {
        val sectorName = company?.sectorData?.name ?: ""
        val textSector = findViewById<TextView>(R.id.text_sector)
        textSector.text = sectorName
        findViewById<TextView>(R.id.text_sector).visibility =
            if (sectorName == "") View.GONE else View.VISIBLE
        findViewById<ImageView>(R.id.icon_custom_item).visibility =
            if (company?.isCustom == true) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.edit_item_btn).visibility =
            if (company?.isCustom == true) View.VISIBLE else View.GONE

        // This assignment runs after the one above, so it decides the sector's visibility: hidden
        // for custom items and shown for all others, whatever the name.
        findViewById<TextView>(R.id.text_sector).visibility =
            if (company?.isCustom == true) View.GONE else View.VISIBLE

        findViewById<TextView>(R.id.asset_name).text = company?.name
        findViewById<TextView>(R.id.asset_isin).text = company?.isin
    }

    /**
     * Called from both the success path and the handler, and each call makes a new adapter and
     * adds another page listener to the same pager.
     */
    internal fun initLayout() {
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        progressBar.visibility = View.GONE

        adapter = ViewAdapter(supportFragmentManager, optionType).apply {
            // Elvis binds tighter than <, so this reads (cached count or 0) < fetched count; for
            // example, 3 cached and 5 fetched sets the flag, and no cache entry with an empty list
            // does not.
            isShowEmoji = DataCache.messages[company?.id]?.size ?: 0 < messageList.size
        }
        val viewPager = findViewById<ViewPager>(R.id.viewPager)

        viewPager.adapter = adapter
        // With at most five pages, a limit of 4 keeps every page attached once it has been
        // created.
        viewPager.offscreenPageLimit = 4
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                with(this@AssetActivity) {
                    val view = window.currentFocus
                    if(view != null) {
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(view.windowToken,0)
                    }
                    // The edit button belongs to the details page, index 0 in both page lists, and
                    // only custom items show it.
                    findViewById<LinearLayout>(R.id.edit_item_btn).visibility =
                        if (position == 0 && company?.isCustom == true) View.VISIBLE else View.GONE

                    // Index 1 is COMMENTS in both lists; the first visit saves the fetched
                    // messages to the cache, so the next count comparison is false, and clears the
                    // flag, and notifyDataSetChanged redraws the tab title without the emoji.
                    if (position == 1 && adapter.isShowEmoji) {
                        company?.let {
                            DataCache.addMessages(it.id, this@AssetActivity.messageList)
                            adapter.isShowEmoji = false
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        })

        findViewById<TabLayout>(R.id.sliding_tabs).setupWithViewPager(viewPager)
    }

    fun onErrorSnack() {
        val view = findViewById<View>(android.R.id.content)
        // The snack is anchored to the first child of the content frame, that is, the root of
        // activity_portfolio_item.
        Snackbar.make(
            (view as ViewGroup).getChildAt(0) as ViewGroup,
            R.string.error_connection_snack,
            Snackbar.LENGTH_SHORT
        ).show()
    }

    val asset: Asset? get() = currentAsset

    val assetData: Company? get() = company

    fun openPremiumActivity() {
        val intent = Intent(this, PremiumActivity::class.java)
        intent.putExtra("from", "edit_price")
        startActivity(intent)
    }

    fun openDayLimitDialog() {
        // Shows the same dialog instance on every call, because it is created once per activity.
        dayLimitDialog.customDialog.show()
    }

    private fun editCustomItem(company: Company?) {
        val dialog = CustomItemDialog(this)
        // A fresh dialog is made on each call, so this check only returns early if that new
        // instance already counts as added.
        if (dialog.isAdded) return
        dialog.company = company
        dialog.onDismiss = {}

        // The edited asset replaces both currentAsset and company before the header and the
        // details page are refreshed.
        dialog.onUpdate = {
            currentAsset = it
            this.company = it.data
            // Before the pages are built there is no details page to refresh yet.
            if (this::adapter.isInitialized) (adapter.getItem(0) as DetailsItemFragment).updateAsset()
            setInfo()
            dialog.dismiss()
        }
        // Uses the company passed in rather than this.company, sends -1 when it has no id, and
        // closes the screen without waiting for a result.
        dialog.onRemove = {
            Web.removeAsset(company?.id ?: -1)
            finish()
        }
        dialog.show(supportFragmentManager, "new_dialog")
    }

    /**
     * adapter is lateinit, so calling this before initLayout has run throws
     * UninitializedPropertyAccessException.
     */
    fun updateItem(item: Asset) {
        currentAsset = item
        company = item.data
        adapter.updateDetailsFragment()
    }

    fun callSnack(message: String) {
        val view = findViewById<View>(android.R.id.content)
        Snackbar.make(
            (view as ViewGroup).getChildAt(0) as ViewGroup,
            message,
            Snackbar.LENGTH_SHORT
        ).show()
    }


    fun closeKeyboard() {
        val inputManager = (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        inputManager.hideSoftInputFromWindow(
            currentFocus?.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

    val messagesList: ArrayList<MessageResponse> get() {
        return messageList
    }

    /**
     * Sends the change through Web.addItem with the flag false and no timestamp or note, then
     * closes; if it fails, the handler runs instead and the screen stays open.
     */
    fun updateItem(
        company: Company,
        price: Double?,
        count: Float,
        currency: String?
    ) {
        CoroutineScope(Job() + handler).launch {
            Web.addItem(company, price, count, DataCache.currentPortfolioId, currency, false, null, null)
            launch(Dispatchers.Main) {
                finish()
            }
        }
    }

    fun editCommentItem(text: String) {
        // When adding, the note stays in its field and goes to the portfolio with addItem.
        if (currentAsset == null) { findViewById<TextView>(R.id.comment).text = text; return }
        CoroutineScope(Job() + handler).launch {
            // The comment is saved on the server first; the field and the in-memory note change
            // only after that call returns, and a null companyId skips both.
            SelneVioApp.instance.api.editItem(
                DataCache.currentPortfolioId,
                currentAsset?.companyId ?: return@launch,
                EditItem(text)
            )
            launch(Dispatchers.Main) {
                findViewById<TextView>(R.id.comment).text = text
                currentAsset?.note = text
            }
        }
    }

    fun openHistoryDialog(type: Enums.TransactionType) {
        historyType = type
        // In ADD_ASSET mode there is no HISTORY page, so indexOf returns -1 here.
        findViewById<ViewPager>(R.id.viewPager).currentItem =
            adapter.getPageIndexByType(PageType.HISTORY)
    }

    /**
     * Holds the type chosen in openHistoryDialog until restartCurrentHistoryType clears it back to
     * null.
     */
    val currentHistoryType get() = historyType

    fun restartCurrentHistoryType() {
        historyType = null
    }

    fun addItem(company: Company, price: Double?, count: Float, currency: String?, timestamp: Long, note: String) {
        CoroutineScope(Job() + handler).launch {
            Web.addItem(company, price, count, DataCache.currentPortfolioId, currency, true, timestamp, note)
            // Reads the asset's first transaction from the cache after the add; first() throws if
            // the list is empty, and a missing asset gives null.
            val historyItem = DataCache.getAssetById(company.id)?.transactionData?.first()

            // A fee is only attached when the field is non-empty and not the literal "0", so "2.5"
            // becomes fee 2.5 and is sent through addHistory, while "0.0" still passes this check.
            if (!findViewById<EditText>(R.id.edit_fee).text.isNullOrEmpty() && findViewById<EditText>(
                    R.id.edit_fee
                ).text.toString() != "0" && historyItem != null
            ) {
                historyItem.fee = findViewById<EditText>(R.id.edit_fee).text.toString().toDoubleValue()
                Web.addHistory(historyItem, company.id)
            }

            launch(Dispatchers.Main) {
                // The limit applies only to non-premium users outside a portfolio reset; with a
                // limit of 10, an 11th asset shows the dialog and puts this id on the remove list.
                if (!Settings.isPremiumPurchased && DataCache.currentPortfolio.assets.size > DataCache.limitOfAsset && !DataCache.isResetPortfolio) {
                    LimitDialog(this@AssetActivity, LimitDialog.Type.LIMIT_ITEMS).customDialog.show()
                    Settings.addToRemoveList(company.id.toString())
                }
                var mes = this@AssetActivity.getString(R.string.added_in_portfolio)
                // The string resource takes the asset name first and the portfolio name second.
                mes = String.format(mes, company.name, DataCache.currentPortfolio.name)
                Settings.assetCount++
                val intent = Intent()
                intent.putExtra("is_added_asset", true)
                intent.putExtra("snack_message", mes)
                // The caller gets RESULT_OK with the flag and the ready-made snack text, and it
                // shows the message itself.
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // When adding, the search text from the intent is returned so the caller can restore its
        // search; both branches report RESULT_OK.
        if (optionType == OptionType.ADD_ASSET) {
            val searchTxt = intent?.getStringExtra("search_txt") ?: ""
            val intent = Intent()
            intent.putExtra("search_txt", searchTxt)
            setResult(Activity.RESULT_OK, intent)
        } else setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches RESUMED; other
     * pages stay STARTED.
     */
    @Suppress("DEPRECATION")
    class ViewAdapter(fm: FragmentManager, val type: OptionType) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * One details instance is kept, so updateDetailsFragment and getItem(0) always reach the
         * same object, while the other pages get a new fragment on each getItem call.
         */
        private val detailsItemFragment: Fragment = DetailsItemFragment().apply {
            arguments = Bundle().apply {
                putString("type", type.toString())
            }
        }
        /**
         * The order sets the tab indices: the activity relies on DETAILS being 0 and COMMENTS
         * being 1 in both lists.
         */
        private val editPages =
            listOf(
                PageType.DETAILS,
                PageType.COMMENTS,
                PageType.REVIEW,
                PageType.HISTORY,
                PageType.SETTINGS
            )
        private val addPages =
            listOf(
                PageType.DETAILS,
                PageType.COMMENTS,
                PageType.REVIEW
            )
        /**
         * When set, the comments tab title gets the attention emoji; the activity clears it after
         * the first visit to that tab.
         */
        var isShowEmoji: Boolean = false

        override fun getItem(position: Int): Fragment {
            return getFragmentByType(getCurrentPageList()[position])
        }

        fun getPageIndexByType(type: PageType): Int {
            // Returns -1 for a type that is not in the active list.
            return getCurrentPageList().indexOf(type)
        }

        fun updateDetailsFragment() {
            (detailsItemFragment as DetailsItemFragment).updateAsset()
        }

        private fun getFragmentByType(pageType: PageType): Fragment =
            when (pageType) {
                PageType.DETAILS -> detailsItemFragment
                PageType.COMMENTS -> CommentsItemFragment()
                PageType.REVIEW -> ReviewItemFragment()
                PageType.HISTORY -> HistoryItemFragment()
                PageType.SETTINGS -> SettingsItemFragment()
            }

        private fun getPageTitleByType(pageType: PageType): String {
            return when (pageType) {
                PageType.DETAILS -> SelneVioApp.instance.applicationContext.resources.getString(R.string.details)
                PageType.COMMENTS -> SelneVioApp.instance.applicationContext.resources.getString(R.string.comments_title) +
                        (if (isShowEmoji) SelneVioApp.instance.applicationContext.resources.getString(
                            R.string.attention_emoji
                        ) else "")

                PageType.REVIEW -> SelneVioApp.instance.applicationContext.resources.getString(R.string.review)
                PageType.HISTORY -> SelneVioApp.instance.applicationContext.resources.getString(R.string.history)
                PageType.SETTINGS -> SelneVioApp.instance.applicationContext.resources.getString(R.string.settings)
            }
        }


        /**
         * Edit mode shows all five pages; add mode shows only the details, comments and review
         * pages.
         */
        private fun getCurrentPageList(): List<PageType> = when (type) {
            OptionType.EDIT_ASSET -> editPages
            OptionType.ADD_ASSET -> addPages
        }

        override fun getCount(): Int = getCurrentPageList().size


        override fun getPageTitle(position: Int): String =
            getPageTitleByType((getCurrentPageList())[position])

    }


}
