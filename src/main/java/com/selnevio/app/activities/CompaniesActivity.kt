/*
 * Runs a screen where the user searches, sorts and pages through companies and other assets, then
 * picks one to hand back to the caller through setResult before the activity finishes. onCreate
 * wires the views and builds the sort popup. It then seeds the search box, whose listeners send
 * every query through runQuery into searchFilter. searchFilter and getUpdateData start coroutine
 * loads, while setData, updateData and setTotalCount take a SearchResponse or total into the list
 * and counters. Sort field, sort order and the screener's market and type live in Settings, so
 * this screen and the filter dialog share them. Paging state sits in count and isUpdated: a new
 * search resets count to zero, and reaching the list's end adds 100 and blocks more page loads
 * until updateData runs.
 */
package com.selnevio.app.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.adapters.CompaniesAdapter
import com.selnevio.app.adapters.RecomAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.Company
import com.selnevio.app.data.SearchResponse
import com.selnevio.app.extensions.gone
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.extensions.visible
import com.selnevio.app.fragments.AssetFilterType
import com.selnevio.app.fragments.ExchangeFilterType
import com.selnevio.app.fragments.FilterDialog
import com.selnevio.app.fragments.RequestItemDialog
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.cachapa.expandablelayout.ExpandableLayout

class CompaniesActivity : AppCompatActivity() {
    private lateinit var searchView: SearchView
    /**
     * Index of the highlighted option in the sort popup, 0 to 5 in the order the popup's views are
     * listed; a tap on the option already at this index flips the sort order instead of only
     * selecting it.
     */
    internal var currentFilter = 1
    /**
     * Offset passed to the page load; reset to 0 by searchFilter and raised by 100 each time the
     * list is scrolled to its end.
     */
    var count: Int = 0
    private val companiesAdapter = CompaniesAdapter()
    /**
     * Month from the month_long extra in epoch milliseconds, or null when the extra is missing or
     * 0; passed along with every search.
     */
    var monthDate: Long? = null
    private lateinit var filterPopup: PopupWindow
    var recomType = ""

    lateinit var timeView: View
    lateinit var ratingView: View
    lateinit var percentView: View
    /**
     * Tracks which way the recommendations arrow turns next: true rotates it to 180 degrees, false
     * back to 0.
     */
    var isAnimPrice = true
    /**
     * Current text filter; kept empty when the box only shows the month label held in searchDate.
     */
    var searchFilter = ""
    /**
     * Month label written into the search box by getDateToSearchLine, a standalone month name and
     * year in the default locale; queries equal to it are treated as no text filter.
     */
    var searchDate = ""

    /**
     * Reused buffer filled by resolveAttribute in initFilterPopup.
     */
    val typedValue = TypedValue()

    internal val arrowView by lazy {
        ImageView(this).apply {
            setImageResource(R.drawable.ic_arrow_down)
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END)
        }
    }

    /**
     * Order matters: setTheme comes before super.onCreate so the theme applies when views inflate,
     * and the sort popup is built before setSortText and updateAnim read the sort settings it may
     * change.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_companies)

        getRecommendationAssets()

        val adView = findViewById<AdView>(R.id.adView)
        ShareActions.initAd(adView)

        findViewById<TextView>(R.id.request_active).setOnClickListener {
            showRequestFragment()
        }

        findViewById<ConstraintLayout>(R.id.btn_recommendation).setOnClickListener {
            if (findViewById<ExpandableLayout>(R.id.extras_rec).isExpanded) {
                findViewById<ExpandableLayout>(R.id.extras_rec).collapse()
            } else {
                findViewById<ExpandableLayout>(R.id.extras_rec).expand()
            }
            // Cancelling first makes quick repeated taps start the new rotation from the current
            // angle instead of finishing the old one.
            findViewById<ImageView>(R.id.arrow_price).animate().cancel()
            findViewById<ImageView>(R.id.arrow_price).animate()
                    .rotation(if (isAnimPrice) 180f else 0f).setDuration(200)
            isAnimPrice = !isAnimPrice
        }

        findViewById<DiscreteScrollView>(R.id.picker).setAdapter(recomAdapter)
        findViewById<DiscreteScrollView>(R.id.picker).setItemTransformer(ScaleTransformer.Builder()
                .setMinScale(0.9f)
                .build())

        // Picking a recommended item returns it to the caller the same way a list tap does, after
        // logging an analytics event.
        recomAdapter.onClickListener = { item ->
            AnalyticsManager.sendEvent(
                    AnalyticsManager.Event.NotificationRecommendationAddAsset)
            addItem(item, true, recomType)
        }

        // getLongExtra yields 0 when the extra is absent, so 0 is mapped to null, meaning no month
        // restriction.
        monthDate = intent.getLongExtra("month_long", 0)
        if (monthDate == 0L) monthDate = null

        onClickSetup()
        initFilterPopup()
        setSortText()
        updateAnim()
        // The red dot marks an active screener filter: it is hidden only when both market and
        // asset type are All.
        findViewById<ImageView>(R.id.red_point).visibility =
                if (Settings.currentScreener.market == ExchangeFilterType.All
                    && Settings.currentScreener.type == AssetFilterType.All) View.GONE else View.VISIBLE

        findViewById<Toolbar>(R.id.toolbar).title = resources.getText(R.string.select_company)
        findViewById<Toolbar>(R.id.toolbar).navigationIcon =
                resources.getDrawable(R.drawable.ic_arrow_back_white_24dp)

        findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_companies)

        findViewById<RecyclerView>(R.id.recycler_items).layoutManager =
                LinearLayoutManager(SelneVioApp.getInstance().applicationContext)
        findViewById<RecyclerView>(R.id.recycler_items).adapter = companiesAdapter
        val dividerItemDecoration = DividerItemDecoration(
                SelneVioApp.getInstance().applicationContext,
                DividerItemDecoration.VERTICAL)
        findViewById<RecyclerView>(R.id.recycler_items).addItemDecoration(
                dividerItemDecoration)
        findViewById<RecyclerView>(R.id.recycler_items).addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The scroll-to-top button appears once the list is scrolled by more than one
                // pixel and hides again at the top.
                if (findViewById<RecyclerView>(R.id.recycler_items)
                                .computeVerticalScrollOffset() > 1) {
                    findViewById<FloatingActionButton>(R.id.btn_up).visibility = View.VISIBLE
                } else {
                    findViewById<FloatingActionButton>(R.id.btn_up).visibility = View.GONE
                }

                val layoutManager = findViewById<RecyclerView>(R.id.recycler_items).layoutManager
                        as LinearLayoutManager
                // Turns the last visible index into a count so it can be compared with the
                // adapter's item count.
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition() + 1

                // Loads the next page when the end is reached and no page load is pending.
                // Example: with 100 items and item 99 last visible, 100 >= 100, so count goes from
                // 0 to 100. isUpdated then stays false until updateData sets it back, which stops
                // repeated requests while the list sits at its end.
                if (lastVisibleItemPosition >= getRecyclerSize() && isUpdated) {
                    count += 100
                    isUpdated = false
                    getUpdateData(searchFilter, count, monthDate)
                }
            }
        })

        findViewById<FloatingActionButton>(R.id.btn_up).setOnClickListener {
            findViewById<RecyclerView>(R.id.recycler_items).scrollToPosition(0)
            findViewById<FloatingActionButton>(R.id.btn_up).visibility = View.GONE
        }

        companiesAdapter.onClickListener = { item -> addItem(item) }
        findViewById<LinearLayout>(R.id.add_custom_item).setOnClickListener {
            // Custom items need premium; without it the premium screen opens with custom_item as
            // the source.
            if (!Settings.isPremiumPurchased) {
                val intent = Intent(this, PremiumActivity::class.java).apply {
                    putExtra("from", "custom_item")
                }
                startActivity(intent)
            } else {
                addCustomItem()
            }
        }

        // setup search view in toolbar
        searchView = findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
                .actionView as SearchView

        // Expands the search field at once instead of showing only the icon.
        searchView.isIconified = false

        searchView.queryHint = getText(R.string.search_hint)

        findViewById<ConstraintLayout>(R.id.filter).setOnClickListener {
            openFilterDialog()
        }

        // Closing the search clears the text filter and reloads; returning false lets the
        // SearchView also run its default close handling.
        searchView.setOnCloseListener {
            runQuery("")
            false
        }

        searchView.setOnSearchClickListener {
            Log.d(DataCache.TAP_TAG, "searchView setOnSearchClickListener ${componentName.shortClassName}")
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationChooseSearch)
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                runQuery(query)
                return false
            }

            // Each keystroke goes through runQuery, so every change starts a new first-page search
            // and resets paging.
            override fun onQueryTextChange(newText: String): Boolean {
                runQuery(newText)
                return true
            }
        })

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        // Seeds the box with a filter, a company name, search text or the month label. setQuery
        // with submit true fires the listeners above, which starts the first search, so it must
        // run after they are set.
        searchView.setQuery(getDateToSearchLine(), true)
    }

    /**
     * Set false while a next page is loading and back to true by updateData; it gates the scroll
     * listener's page requests.
     */
    var isUpdated = true

    /**
     * Request code checked in onActivityResult.
     */
    var RC_SIGN_IN = 576

    /**
     * Loads recommended assets in a coroutine in its own scope built from a fresh Job; exceptions
     * reach handler and are only printed.
     */
    private fun getRecommendationAssets() {
        CoroutineScope(Job() + handler).launch {
            loadRecommendationAssets(this@CompaniesActivity)
        }
    }

    /**
     * Shared by every launch here. Property initializers run at construction, so it exists before
     * onCreate calls getRecommendationAssets even though it is declared below.
     */
    val handler = CoroutineExceptionHandler { _, exception ->
        exception.printStackTrace()
    }

    internal var recomAdapter = RecomAdapter()

    /**
     * Points the sort arrow to 180 degrees when ascending and 0 when descending, cancelling any
     * running rotation first.
     */
    fun updateAnim() {
        findViewById<ImageView>(R.id.sort).animate().cancel()
        findViewById<ImageView>(R.id.sort).animate()
                .rotation(if (isCompaniesAscending()) 180f else 0f).setDuration(200)
    }

    /**
     * Returns the first non-empty of: the current searchFilter, the company_name extra, the
     * search_txt extra, then the month label; returns empty when none apply. The month branch also
     * stores the label in searchDate so runQuery and searchFilter can tell it apart from typed
     * text.
     */
    private fun getDateToSearchLine(): String {
        if (searchFilter != "") return searchFilter
        val companyName = intent.getStringExtra("company_name") ?: ""
        if (companyName != "") {
            return companyName
        }
        val searchText = intent.getStringExtra("search_txt") ?: ""
        if (searchText != "") {
            return searchText
        }
        val calendar = CalendarUtils.getCalendar()
        if (monthDate != null) {
            calendar.timeInMillis = monthDate!!
            val date = Date(calendar.timeInMillis)
            val formatter = SimpleDateFormat("LLLL yyyy", Locale.getDefault())
            searchDate = formatter.format(date)
            return formatter.format(date)
        }
        return ""
    }

    private fun onClickSetup() {
        // 4dp converted to pixels, used to shift the popup left and down by that amount from the
        // sort button.
        val paddingFilter = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f,
                resources.displayMetrics).toInt()

        findViewById<LinearLayout>(R.id.btn_sort)
                .setOnClickListener { v ->
                    Log.d(DataCache.TAP_TAG, "btn_filter ${componentName.shortClassName}")
                    searchView.clearFocus()
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapFilter)
                    // showAsDropDown with a gravity argument exists only from API 19, so on older
                    // devices the popup is not shown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        filterPopup.showAsDropDown(v, -paddingFilter, paddingFilter, Gravity.END)
                    }
                }
    }

    /**
     * Turns a null query into empty text, drops it when it equals the month label, and starts a
     * fresh search. Example: if the box holds exactly the label in searchDate, the search runs
     * with no text filter but still with monthDate.
     */
    private fun runQuery(query: String?) {
        Log.d(DataCache.TAP_TAG, "searchView runQuery ${componentName.shortClassName}")
        searchFilter = query ?: ""
        if (searchFilter == searchDate) {
            searchFilter = ""
        }
        searchFilter(searchFilter, monthDate)
    }

    /**
     * Builds the sort popup once. isAnim is true only for the first click, which marks the saved
     * sort option without flipping the order or reloading; every later click reloads.
     */
    private fun initFilterPopup() {
        currentFilter = 1
        var isAnim = true

        val listFilterView = ArrayList<FrameLayout>()
        // Resolves the theme's primary text colour for unselected options; the accent colour marks
        // the selected one.
        theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true)
        val colorAccent = resources.getColor(R.color.colorAccent)
        val colorPrimary = typedValue.data

        val view = layoutInflater.inflate(R.layout.popup_markets_filter, null)

        ratingView = view.findViewById<FrameLayout>(R.id.layout_rating)
        timeView = view.findViewById<FrameLayout>(R.id.layout_time)
        percentView = view.findViewById<FrameLayout>(R.id.layout_percent)

        // The order of this list sets the indices mapped to sort types below: 0 name, 1 price, 2
        // yield, 3 rating, 4 maturity date, 5 popularity.
        listFilterView.add(view.findViewById(R.id.layout_name))
        listFilterView.add(view.findViewById(R.id.layout_price))
        listFilterView.add(view.findViewById(R.id.layout_percent))
        listFilterView.add(view.findViewById(R.id.layout_rating))
        listFilterView.add(view.findViewById(R.id.layout_time))
        listFilterView.add(view.findViewById(R.id.layout_popularity))

        // Rating and maturity sorting are offered only when the screener type is BOND.
        view.findViewById<FrameLayout>(R.id.layout_rating).visibility =
                if (Settings.currentScreener.type == AssetFilterType.BOND) View.VISIBLE else View.GONE
        view.findViewById<FrameLayout>(R.id.layout_time).visibility =
                if (Settings.currentScreener.type == AssetFilterType.BOND) View.VISIBLE else View.GONE

        if (Settings.currentScreener.isNotCorrectFilter) {
            setSortType(Enums.SortCompaniesType.YIELD)
            percentView.callOnClick()
        }

        // selecting an option highlights it; selecting it again flips the order
        for (i in 0 until listFilterView.size) {
            listFilterView[i].setOnClickListener {
                // Tapping the already selected option after setup flips the order. Example: with
                // price selected (currentFilter 1), tapping price again toggles
                // Settings.isAscending and turns the arrow.
                if (!isAnim && currentFilter == i) {
                    setCompaniesAscending(!isCompaniesAscending())
                    updateAnim()
                }
                currentFilter = i
                // Colours only the first child of each option, which setTextViewColor handles as a
                // single text or a row of texts.
                for (j in 0 until listFilterView.size) {
                    setTextViewColor(listFilterView[j].getChildAt(0),
                            if (j == i) colorAccent else colorPrimary)
                }
                setSortType(when (i) {
                    0 -> Enums.SortCompaniesType.NAME
                    1 -> Enums.SortCompaniesType.PRICE
                    2 -> Enums.SortCompaniesType.YIELD
                    3 -> Enums.SortCompaniesType.RATING
                    4 -> Enums.SortCompaniesType.MAT_DATE
                    else -> Enums.SortCompaniesType.POPULARITY
                })
                setSortText()
                if (!isAnim) searchFilter(searchFilter, monthDate)
                isAnim = false
            }
        }
        // Replays a click on the saved sort type so its option is highlighted; isAnim is still
        // true, so this neither reloads nor flips the order.
        when (getSortCurrentType()) {
            Enums.SortCompaniesType.NAME -> {
                view.findViewById<FrameLayout>(R.id.layout_name).callOnClick()
            }
            Enums.SortCompaniesType.PRICE -> {
                view.findViewById<FrameLayout>(R.id.layout_price).callOnClick()
            }
            Enums.SortCompaniesType.YIELD -> {
                view.findViewById<FrameLayout>(R.id.layout_percent).callOnClick()
            }
            Enums.SortCompaniesType.RATING -> {
                view.findViewById<FrameLayout>(R.id.layout_rating).callOnClick()
            }
            Enums.SortCompaniesType.MAT_DATE -> {
                view.findViewById<FrameLayout>(R.id.layout_time).callOnClick()
            }
            Enums.SortCompaniesType.POPULARITY -> {
                view.findViewById<FrameLayout>(R.id.layout_popularity).callOnClick()
            }
        }

        val widthDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160f,
                resources.displayMetrics).toInt()

        // Focusable popup 160dp wide, sized to its content's height.
        filterPopup = PopupWindow(
                view, widthDp, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        // On API 22 and lower, a touch reaching the popup's root dismisses it and is left
        // unconsumed; on newer versions the listener consumes it.
        filterPopup.contentView.setOnTouchListener { _, _ ->
            if (filterPopup.isShowing && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                filterPopup.dismiss()
                return@setOnTouchListener false
            }
            true
        }
    }

    /**
     * Sort order and type are kept in Settings, not in this activity, so other code reading
     * Settings sees the same values.
     */
    internal fun setCompaniesAscending(isAscending: Boolean) {
        Settings.isAscending = isAscending
    }

    internal fun isCompaniesAscending(): Boolean {
        return Settings.isAscending
    }

    internal fun setSortType(type: Enums.SortCompaniesType) {
        Settings.sortType = type
    }

    private fun getSortCurrentType(): Enums.SortCompaniesType {
        return Settings.sortType
    }

    /**
     * Shows the label for the current sort type; the when covers every enum value, so a new type
     * needs a label here.
     */
    internal fun setSortText() {
        findViewById<TextView>(R.id.sort_type).text =
                when (getSortCurrentType()) {
                    Enums.SortCompaniesType.NAME -> getString(R.string.name)
                    Enums.SortCompaniesType.PRICE -> getString(R.string.cost)
                    Enums.SortCompaniesType.YIELD -> getString(R.string.percent_in_year_filter)
                    Enums.SortCompaniesType.RATING -> getString(R.string.rating)
                    Enums.SortCompaniesType.MAT_DATE -> getString(R.string.expiration_date)
                    Enums.SortCompaniesType.POPULARITY -> getString(R.string.popularity)
                }
    }

    /**
     * Colours a TextView directly, or up to the first two TextView children of a LinearLayout;
     * other views and null are left unchanged.
     */
    internal fun setTextViewColor(view: View?, color: Int) {
        if (view is TextView) view.setTextColor(color)
        else if (view is LinearLayout) {
            for (i in 0 until 2) {
                if (view.getChildAt(i) is TextView) (view.getChildAt(i) as TextView).setTextColor(color)
            }
        }
    }

    /**
     * Returns the chosen company as JSON under item, with isCustom false and the current text
     * filter, then closes.
     */
    fun addItem(item: Company, isRecom: Boolean = false, recomType: String = "") {
        val data = Intent().apply {
            putExtra("item", Gson().toJson(item))
            putExtra("isCustom", false)
            putExtra("search_text", searchFilter)
        }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Reuses the launching intent as the result, so its original extras go back too, along with
     * isCustom true and the typed text as custom_name.
     */
    fun addCustomItem() {
        intent.putExtra("isCustom", true)
        intent.putExtra("custom_name", searchFilter)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Opens the request dialog seeded with the current text filter; the dismiss callback does
     * nothing.
     */
    fun showRequestFragment() {
        searchView.clearFocus()
        val dialog = RequestItemDialog(searchFilter)
        dialog.setOnDismiss { }
        dialog.show(supportFragmentManager, "new_dialog")
    }

    var startTime: Long = 0

    /**
     * Starts a fresh first-page search: count returns to 0 and a month label is dropped as text,
     * while monthLong still limits the month. startTime records when this search began.
     */
    internal fun searchFilter(searchText: String, monthLong: Long?) {
        count = 0
        searchFilter = searchText
        if (searchFilter == searchDate) {
            searchFilter = ""
        }
        startTime = CalendarUtils.getCurrentTimeInMillis()

        CoroutineScope(Job() + handler).launch {
            loadSearchFilter(this@CompaniesActivity, monthLong)
        }
    }

    /**
     * Requests the page at the given offset; the scroll listener calls this with count already
     * raised.
     */
    fun getUpdateData(searchFilter: String, count: Int, month: Long?) {
        CoroutineScope(Job() + handler).launch {
            loadUpdateData(this@CompaniesActivity, count, searchFilter, month)
        }
    }

    /**
     * Shows the total as the number followed by the localised count word.
     */
    internal fun setTotalCount(totalCount: Int) {
        findViewById<TextView>(R.id.asset_count).text = "$totalCount ${getString(R.string.count)}"
    }

    /**
     * Replaces the list with a first page; the empty view shows only when both the assets and the
     * other-exchange assets lists are empty.
     */
    internal fun setData(data: SearchResponse) {
        findViewById<ProgressBar>(R.id.progressBar).gone()
        if (data.assets.isEmpty() && data.otherExchangesAssets.isEmpty()) {
            findViewById<LinearLayout>(R.id.empty_search).visible()
        } else {
            findViewById<LinearLayout>(R.id.empty_search).gone()
        }
        companiesAdapter.setData(data, getMarket())
    }

    /**
     * Appends a further page and reopens paging by setting isUpdated.
     */
    internal fun updateData(data: SearchResponse) {
        isUpdated = true
        companiesAdapter.updateData(data, getMarket())
    }


    /**
     * Returns null for no market restriction when the screener is set to All, otherwise the enum's
     * text; getAssetType below does the same for the asset type.
     */
    internal fun getMarket(): String? {
        return if (Settings.currentScreener.market == ExchangeFilterType.All)
            null
        else Settings.currentScreener.market.toString()
    }

    internal fun getAssetType(): String? {
        return if (Settings.currentScreener.type == AssetFilterType.All)
            null
        else Settings.currentScreener.type.toString()
    }

    /**
     * Maps the stored order flag to ASC or DESC.
     */
    internal fun getSortType(): Enums.OrderType {
        return if (Settings.isAscending) Enums.OrderType.ASC
        else Enums.OrderType.DESC
    }

    fun getRecyclerSize() = companiesAdapter.itemCount

    /**
     * Hides the keyboard before opening the filter dialog; once the dialog reports an update, the
     * sort options and the red dot are refreshed.
     */
    private fun openFilterDialog() {
        val view = this.currentFocus
        if (view != null) {
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        FilterDialog(this)
                .apply {
                    show(supportFragmentManager, "new_dialog")
                    onUpdate = {
                        updateSortTheme()
                        this@CompaniesActivity.findViewById<ImageView>(R.id.red_point).visibility = if (Settings.currentScreener
                                        .market == ExchangeFilterType.All && Settings.currentScreener
                                        .type == AssetFilterType.All) View.GONE else View.VISIBLE
                    }
                }
    }

    /**
     * The isInitialized checks guard popup views that exist only after initFilterPopup. If the new
     * screener makes the current sort invalid, yield is selected and clicking its option triggers
     * the reload; otherwise the reload starts directly, so both paths reload the list.
     */
    private fun updateSortTheme() {
        if (::ratingView.isInitialized) ratingView.visibility =
                if (Settings.currentScreener.type == AssetFilterType.BOND) View.VISIBLE else View.GONE

        if (::timeView.isInitialized) timeView.visibility =
                if (Settings.currentScreener.type == AssetFilterType.BOND) View.VISIBLE else View.GONE

        if (Settings.currentScreener.isNotCorrectFilter) {
            setSortType(Enums.SortCompaniesType.YIELD)
            percentView.callOnClick()
        } else {
            searchFilter(searchFilter, monthDate)
        }

        setSortText()
    }

    /**
     * After a successful sign-in request whose result carries is_resent true, MainActivity starts
     * in a new task that replaces the current one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK) {
            data?.let {
                if (it.getBooleanExtra("is_resent", false)) {
                    Intent(this, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(this)
                    }
                }
            }
        }
    }
}
