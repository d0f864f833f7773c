/*
 * Shows one portfolio at a time: a pager of per-portfolio summary pages at the top, a toolbar with
 * the portfolio's total and yield, a collapsible asset-type header, and an asset list grouped by
 * type and sorted by the sort setting. The selected pager position and the sort choice live in
 * Settings, while asset data is read from DataCache. Each refresh path (updateContent,
 * setSpinnerPortfolio, onResume) recomputes `total` before updateToolbar reads it. onViewCreated
 * must assign `viewLayout` before anything reads it.
 */
package com.selnevio.app.fragments.main

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.activities.BuildPortfolioActivity
import com.selnevio.app.activities.CompaniesActivity
import com.selnevio.app.activities.HistoryActivity
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.PortfoliosActivity
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.adapters.AssetAdapter
import com.selnevio.app.adapters.TypeAssetAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.DataCache.TAP_TAG
import com.selnevio.app.cache.DataCache.allPortfolios
import com.selnevio.app.cache.DataCache.currentPortfolio
import com.selnevio.app.cache.DataCache.currentPortfolioAsList
import com.selnevio.app.cache.DataCache.currentPortfolioId
import com.selnevio.app.cache.DataCache.getPortfolioPositionById
import com.selnevio.app.cache.Enums.SortPortfolioType
import com.selnevio.app.data.Asset
import com.selnevio.app.data.AssetType
import com.selnevio.app.data.AssetType.BOND
import com.selnevio.app.data.AssetType.CURRENCY
import com.selnevio.app.data.AssetType.CUSTOM
import com.selnevio.app.data.AssetType.STOCK
import com.selnevio.app.extensions.currentPrice
import com.selnevio.app.extensions.gone
import com.selnevio.app.extensions.setSafetyText
import com.selnevio.app.extensions.visible
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.Settings.choosePortfolioId
import com.selnevio.app.utils.Settings.getUserCurrency
import com.selnevio.app.utils.Settings.isPremiumPurchased
import com.selnevio.app.utils.Settings.isTaxes
import com.selnevio.app.utils.ShareActions
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.fragment_portfolio.view.*
import kotlinx.android.synthetic.main.popup_portfolio_filter.view.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Main-screen fragment for portfolios. Several click, scroll and expansion listeners are separate
 * classes that receive this fragment, which is why many members are internal rather than private.
 */
class PortfolioFragment : Fragment(R.layout.fragment_portfolio), MainActivityFragment {
    /**
     * Created in setViewPager during onViewCreated, so it must not be read before the view exists.
     */
    lateinit var portfolios: ViewAdapter
    /**
     * Adapter position that onResume scrolls the asset list back to, and that is passed to
     * updateTypeStatus to choose the type header.
     */
    internal var scrollAssetsPosition = 0
    /**
     * Position that updateItemsList scrolls to each time it replaces the adapter data.
     */
    internal var positionPortfolioScroll = 0
    /**
     * Market value of the current portfolio, written only by updateTotal. It is shown in the
     * toolbar and passed to the pie chart.
     */
    private var total = 0.0

    internal var assetsAdapter =
        AssetAdapter()

    internal var typeAssetAdapter = TypeAssetAdapter()

    /**
     * Root view captured in onViewCreated. updateTypeStatus, updateItemsList, updateToolbar and
     * setSortText read it.
     */
    internal lateinit var viewLayout: View
    private val typedValue = TypedValue()

    /**
     * Cleared just before an asset edit opens, so the next onResume skips the activity-level data
     * refresh and only re-renders from the cache. That onResume sets it back to true.
     */
    private var isUpdateAsset = true

    lateinit var filterPopup: PopupWindow

    internal val arrowView: ImageView by lazy { ArrowViewInitializer() }

    /**
     * Restores the pager page from Settings, refreshes data, then scrolls back to the saved list
     * position.
     */
    override fun onResume() {
        super.onResume()
        requireView().viewpager.currentItem = Settings.choosePortfolioPosition

        // In the default case the refresh is handed to MainActivity.updateData with this fragment.
        // After an edit the fragment redraws itself directly.
        if (isUpdateAsset) (activity as MainActivity).updateData(this)
        else {
            isUpdateAsset = true
            updateContent()
        }
        updateTotal()
        updateTheme()
        updateToolbar()

        requireView().assets_rv.scrollToPosition(scrollAssetsPosition)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both add_item and btn_add run the same addAsset flow.
        view.add_item.setOnClickListener { addAsset() }

        setViewPager()

        // Starts BuildPortfolioActivity for a result with "is_update" set to true, using the
        // activity's GET_LUCKY request code, so the activity receives the result.
        view.get_lucky.setOnClickListener {

            (activity as MainActivity)
                    .startActivityForResult(
                            Intent(
                                    activity as MainActivity,
                                    BuildPortfolioActivity::class.java
                            ).apply {
                                putExtra("is_update", true)
                            },
                            (activity as MainActivity).GET_LUCKY)
        }

        view.appBar.addOnOffsetChangedListener(AppBarOffsetListener(view, this))

        // The scroll-to-top button starts hidden.
        view.btn_up.visibility = View.GONE

        ShareActions.initAd(view.adView)

        // Must run before setSortText and before any listener calls updateTypeStatus, because both
        // read viewLayout.
        viewLayout = view

        setSortText()

        view.sort.animate().cancel()
        // The sort arrow is rotated 180 degrees for ascending order and 0 for descending, animated
        // over 200 ms after any running animation is cancelled.
        view.sort.animate().rotation(if (Settings.isSortPortfolioAscending) 180f else 0f).duration = 200

        // 4 dp converted to whole pixels for the sort listener. On a density of 2.0 this gives 8
        // px, and toInt truncates any fraction.
        var yTranslation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, view.resources.displayMetrics).toInt()

        view.asset_types_rv.layoutManager = LinearLayoutManager(SelneVioApp.instance)

        view.asset_types_rv.adapter = typeAssetAdapter

        // One mutable flag shared by reference between the expansion listener and whatever reads
        // it there.
        val isExpanded = Ref.BooleanRef()

        view.asset_types_el.setOnExpansionUpdateListener(ExpansionUpdateListener(view, isExpanded))

        typeAssetAdapter.onClickListener = TypeAssetClickListener(view, this)

        view.type_line_cl.setOnClickListener(TypeLineClickListener(view, this))

        requireView().btn_portfolios.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToPortfoliosHeader)
            val intent = Intent(SelneVioApp.instance, PortfoliosActivity::class.java)
            intent.putExtra("is_offline", (activity as MainActivity).isOffline)
            startActivity(intent)
        }

        // Opens history on ACTION_DOWN and returns true for every event, so the whole gesture is
        // consumed and no click is dispatched.
        requireView().btn_history.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                openHistoryPortfolio()
            }
            return@setOnTouchListener true
        }
        requireView().btn_analytics.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToAnalyticsHeader)
            (activity as MainActivity).openPieChart(total)

        }
        view.btn_sort.setOnClickListener(SortClickListener(yTranslation, this))

        // Editing is blocked when the current portfolio is the total one. Otherwise isUpdateAsset
        // is cleared first, so returning from the editor takes the light refresh path in onResume.
        assetsAdapter.onClickListener = { item ->
            Log.d(TAP_TAG, "editItemDialog PortfolioFragment")
            if (!currentPortfolio.isTotal()) {
                isUpdateAsset = false
                (activity as MainActivity).openEditItem(item)
            }
        }
        assetsAdapter.onMenuClickListener = {
            (activity as MainActivity).openMenuItem(it, currentPortfolio)
        }
        view.assets_rv.layoutManager = LinearLayoutManager(SelneVioApp.instance)
        view.assets_rv.adapter = assetsAdapter

        view.assets_rv.addOnItemTouchListener(
                ItemTouchListener(view)
        )

        view.assets_rv.addOnScrollListener(AssetsScrollListener(view, this))

        requireView()
                .btn_share
                .setOnClickListener {
                    ShareActions.sharePortfolio(activity as MainActivity)
                }

        requireView().btn_edit.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToEditHeader)
            (activity as MainActivity).openEditPortfolioDialog(currentPortfolio)
        }

        view.btn_up.setOnClickListener(UpClickListener(view))

        requireView()
                .btn_add
                .setOnClickListener {
                    addAsset()
                }

        // Runs last, after viewLayout is set. It builds the sort popup only on the first call for
        // this fragment instance.
        initFilterPopup()
    }

    /**
     * Names the asset type of the item at `position` by testing the types in the order stock,
     * bond, ETF, currency, custom, and taking the first match. If none matches, the previous
     * header text is kept. The type is then parsed back from the header text to build "<count>
     * <count label>  <sum>". For example, 3 stocks worth 1500 give "3 <count label>  1500" in the
     * portfolio's currency format.
     */
    internal fun updateTypeStatus(position: Int) {

        when {
            assetsAdapter.isContainsAssetByType(position, AssetType.STOCK) -> {
                viewLayout.asset_type.text = viewLayout.resources.getText(R.string.stocks)
            }
            assetsAdapter.isContainsAssetByType(position, AssetType.BOND) -> {
                viewLayout.asset_type.text = viewLayout.resources.getText(R.string.bonds)
            }
            assetsAdapter.isContainsAssetByType(position, AssetType.ETF) -> {
                viewLayout.asset_type.text = viewLayout.resources.getText(R.string.etf)
            }
            assetsAdapter.isContainsAssetByType(position, AssetType.CURRENCY) -> {
                viewLayout.asset_type.text = viewLayout.resources.getText(R.string.currency)
            }
            assetsAdapter.isContainsAssetByType(position, AssetType.CUSTOM) -> {
                viewLayout.asset_type.text = viewLayout.resources.getText(R.string.customs)
            }
        }
        val type = Formatter.assetStringToType(viewLayout.asset_type.text.toString())
        val itemsCount = DataCache.getAssetsByType(type).size
        val itemsSum = DataCache.getTotalAmountByType(type)
        val items = Formatter.number(itemsCount, 2)
        val count = items + " " + SelneVioApp.instance.applicationContext.resources.getString(R.string.count)
        val sum = Formatter.currentAmount(itemsSum, 2, DataCache.currentPortfolioId)
        viewLayout.type_count.text = count + "  " + sum
    }

    private fun requestPermission() {
        ShareActions.sharePortfolio(activity as MainActivity)
    }


    /**
     * The selected company comes back to MainActivity through ADD_ITEM_CODE, not to this fragment.
     */
    private fun addAsset() {
        Log.d(TAP_TAG, "btn_add PortfolioFragment")
        AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToAddItemHeader)
        (activity as MainActivity).startActivityForResult(
                Intent(
                        activity as MainActivity,
                        CompaniesActivity::class.java
                ), MainActivity.ADD_ITEM_CODE
        )
    }

    private fun openHistoryPortfolio() {
        Log.d(TAP_TAG, "btn_history PortfolioFragment")
        (activity as MainActivity).startActivity(
            Intent(
                activity as MainActivity,
                HistoryActivity::class.java
            )
        )
    }

    /**
     * Called when the pager selects a premium-allowed page. It stores the position, then refreshes
     * the pages, the list and the header. updateTotal must come before updateToolbar, which prints
     * `total`.
     */
    fun setSpinnerPortfolio(
            position: Int
    ) {
        Settings.choosePortfolioPosition = position
        portfolios.updateCurrentData()
        updateItemsList()
        updateTheme()
        updateTotal()
        updateToolbar()
        updateTypeStatus(scrollAssetsPosition)
    }

    /**
     * Share and add are hidden for the total portfolio or when offline, using INVISIBLE so the
     * header layout keeps its spacing. Edit is hidden only offline, with GONE.
     */
    private fun updateTheme() {

        (requireView().btn_share).visibility =
                if (currentPortfolio.isTotal() || (activity as MainActivity).isOffline) View.INVISIBLE else View.VISIBLE
        requireView().btn_add.visibility =
                if (currentPortfolio.isTotal() || (activity as MainActivity).isOffline) View.INVISIBLE else View.VISIBLE
        requireView().add_item.visibility =
                if (currentPortfolio.isTotal() || (activity as MainActivity).isOffline) View.INVISIBLE else View.VISIBLE
        (requireView().btn_edit).visibility =
                if ((activity as MainActivity).isOffline) View.GONE else View.VISIBLE
    }

    /**
     * Does nothing while the fragment is detached. The empty-state text and the get-lucky button
     * show only for an empty portfolio.
     */
    internal fun updateItemsList() {
        if (isAdded && activity != null) {
            if (currentPortfolioAsList.isEmpty()) {
                viewLayout.text_empty.visible()
                viewLayout.get_lucky.visible()
            } else {
                viewLayout.get_lucky.gone()
                viewLayout.text_empty.gone()
            }
            // Builds the list in fixed group order: stocks, bonds, ETF, custom, then currency.
            // Each group is sorted on its own, so sorting never mixes types, and an asset of any
            // other type is left out. For example, [bond A, stock B] becomes [stock B, bond A].
            val items = arrayListOf<Asset>()
            items.addAll(sortAssets(currentPortfolioAsList.toList().filter { it.data.type == STOCK }))
            items.addAll(sortAssets(currentPortfolioAsList.toList().filter { it.data.type == BOND }))
            items.addAll(
                sortAssets(
                    currentPortfolioAsList.toList().filter { it.data.type == AssetType.ETF }
                )
            )
            items.addAll(sortAssets(currentPortfolioAsList.toList().filter { it.data.type == CUSTOM }))
            items.addAll(sortAssets(currentPortfolioAsList.toList().filter { it.data.type == CURRENCY }))

            assetsAdapter.setData(items)
            requireView().assets_rv.scrollToPosition(positionPortfolioScroll)
        }
    }

    /**
     * Picks a comparator from the stored sort field and direction. Any other sort type returns the
     * list in its given order.
     */
    private fun sortAssets(list: List<Asset>): List<Asset> {
        return when (Settings.sortPortfolioType) {
            SortPortfolioType.NAME -> when (Settings.isSortPortfolioAscending) {
                true -> list.sortedWith(Comparators.NameAscComparator())
                false -> list.sortedWith(Comparators.NameDescComparator())
            }

            SortPortfolioType.SUM -> when (Settings.isSortPortfolioAscending) {
                true -> list.sortedWith(Comparators.SumAscComparator())
                false -> list.sortedWith(Comparators.SumDescComparator())
            }
            SortPortfolioType.YIELD -> when (Settings.isSortPortfolioAscending) {
                true -> list.sortedWith(Comparators.YieldAscComparator())
                false -> list.sortedWith(Comparators.YieldDescComparator())
            }
            SortPortfolioType.DATE -> when (Settings.isSortPortfolioAscending) {
                true -> list.sortedWith(Comparators.DateAscComparator())
                false -> list.sortedWith(Comparators.DateDescComparator())
            }
            else -> list
        }
    }

    /**
     * Adds price × count for each asset, with the price taken in the portfolio's user currency.
     * For example, price 10 × 3 plus price 5 × 2 gives 40.0. An empty portfolio gives 0.0.
     */
    private fun updateTotal() {
        total = currentPortfolioAsList.sumByDouble {
            it.data.currentPrice(currentPortfolioId, getUserCurrency(currentPortfolioId)) * it.count
        }
    }

    private fun updateToolbar() {

        // Sorted copy used only for the yield figure and the empty check below.
        val assets = currentPortfolio.assets.sortedWith(Comparators.ToolbarSortComparator())

        viewLayout.txt_sum_portfolio.text =
                this.getString(R.string.total_sum) + " " + Formatter.currentAmount(total, 2)

        viewLayout.txt_name.text = currentPortfolio.name

        requireView().txt_tax.setSafetyText(
                getText(
                        if (isTaxes(currentPortfolioId)) R.string.with_taxes else R.string.without_taxes
                )
        )

        requireView().txt_perc_portfolio.setSafetyText(
                String.format(
                        getString(R.string.yield_value),
                        Formatter.totalPercent(assets, currentPortfolioId)
                )
        )
        // The yield line is hidden when the portfolio has no assets.
        if (assets.isEmpty()) {
            requireView().txt_perc_portfolio.gone()
        } else {
            requireView().txt_perc_portfolio.visible()
        }

    }

    /**
     * If the number of portfolios differs from the number of pager pages (one was added or
     * removed), the stored position is recalculated from the chosen portfolio id and MainActivity
     * is reset. Otherwise only the affected pages are refreshed. The total, list and header are
     * redrawn in both cases.
     */
    override fun updateContent() {
        if (isAdded && activity != null) {
            if (allPortfolios.size != portfolios.portfoliosFragment.size && portfolios != null) {
                Settings.choosePortfolioPosition = getPortfolioPositionById(choosePortfolioId)
                (activity as MainActivity).resetMainActivity()
            } else if (portfolios != null) {
                portfolios.updateCurrentData()
            }
            updateTotal()
            updateItemsList()
            updateTheme()
            updateToolbar()
            updateTypeStatus(scrollAssetsPosition)
        }
    }

    private fun initFilterPopup() {
        // `layouts` being non-empty means the popup already exists, so it is never built twice for
        // this fragment.
        if (layouts.size > 0) return
        currentFilter = 1

        // Shared by every option listener, which can use it to tell the first, programmatic
        // selection below apart from later taps by the user.
        val isFirst = Ref.BooleanRef().apply { element = true }


        (context ?: SelneVioApp.instance).theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true)

        val colorAccent: Int = resources.getColor(R.color.colorAccent)
        val primaryColor: Int = typedValue.data
        val view = (activity as MainActivity)
                .layoutInflater.inflate(R.layout.popup_portfolio_filter, null)

        // The order here sets the index each FilterClickListener gets: 0 name, 1 sum, 2 yield, 3
        // purchase date.
        layouts.add(view.layout_name)
        layouts.add(view.layout_sum)
        layouts.add(view.layout_yield)
        layouts.add(view.layout_purchase)

        for (i in layouts.indices) {
            layouts[i].setOnClickListener(FilterClickListener(i, this, isFirst, primaryColor, colorAccent))
        }

        // Simulates a tap on the stored sort option so that it starts out highlighted.
        when (Settings.sortPortfolioType) {
            SortPortfolioType.NAME -> view.layout_name.callOnClick()
            SortPortfolioType.SUM -> view.layout_sum.callOnClick()
            SortPortfolioType.YIELD -> view.layout_yield.callOnClick()
            SortPortfolioType.DATE -> view.layout_purchase.callOnClick()
            else -> {}
        }


        // The popup is 160 dp wide and as tall as its content. The `true` argument makes it
        // focusable.
        val width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160f, resources.displayMetrics).toInt()

        filterPopup = PopupWindow(
                view,
                width,
                LinearLayout.LayoutParams.WRAP_CONTENT, true)
        // On API 22 and below, a touch while the popup is showing dismisses it and returns false.
        // On newer versions every touch is consumed.
        filterPopup.contentView.setOnTouchListener { _, _ ->
            if (filterPopup.isShowing && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                filterPopup.dismiss()
                return@setOnTouchListener false
            }
            return@setOnTouchListener true
        }
    }



    /**
     * Attaches the pager and its page indicator, opens the stored page, and routes page changes
     * through the premium check.
     */
    private fun setViewPager() {
        portfolios = ViewAdapter(childFragmentManager)
        requireView().viewpager.apply {
            adapter = portfolios
            offscreenPageLimit = 0
            currentItem = Settings.choosePortfolioPosition
        }
        requireView().page_indicator.attachToPager(requireView().viewpager)

        requireView().viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
            ) {
            }

            // Without premium only page 0 is allowed. Choosing another page opens PremiumActivity
            // with "from" set to "add_portfolio" and snaps the pager back to 0, which fires this
            // method again and returns at the first check. With premium, the page becomes the
            // current portfolio.
            override fun onPageSelected(position: Int) {
                if (!isPremiumPurchased) {
                    if (position == 0) return
                    else {
                        val intent = Intent(SelneVioApp.instance, PremiumActivity::class.java)
                        intent.putExtra("from", "add_portfolio")
                        startActivity(intent)
                        requireView().viewpager.currentItem = 0
                    }
                } else
                    setSpinnerPortfolio(position)
            }

        })
    }

    /**
     * Shows the label of the stored sort field, with the name label for any unknown value.
     */
    internal fun setSortText() {

        viewLayout.sort_type.text = when (Settings.sortPortfolioType) {
            SortPortfolioType.NAME -> getString(R.string.name)
            SortPortfolioType.SUM -> getString(R.string.amount)
            SortPortfolioType.YIELD -> getString(R.string.percent_in_year_filter)
            SortPortfolioType.DATE -> getString(R.string.purchase)
            else -> getString(R.string.name)
        }
    }

    /**
     * A TextView is recoloured directly. For a LinearLayout only its first two children are
     * recoloured, and only those that are TextViews. A missing child is null and is skipped, and
     * any other view is left unchanged.
     */
    internal fun setTextViewColor(view: View, color: Int) {
        when (view) {
            is TextView -> view.setTextColor(color)
            is LinearLayout -> {
                for (j in 0..1) {
                    val vChild = view.getChildAt(j)
                    if (vChild is TextView) vChild.setTextColor(color)
                }
            }
        }
    }


    /**
     * One PortfolioInfoFragment per portfolio, with its id passed in the "portfolio_id" argument.
     * Only the visible page is resumed.
     */
    class ViewAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Filled once from allPortfolios in init, so the page count stays fixed. updateContent
         * compares this count with allPortfolios to spot added or removed portfolios.
         */
        val portfoliosFragment = arrayListOf<PortfolioInfoFragment>()

        init {
            portfoliosFragment.clear()
            allPortfolios.forEach {
                val portfolioFragment = PortfolioInfoFragment()
                portfolioFragment.arguments = Bundle().apply {
                    putInt("portfolio_id", it.id)
                }
                portfoliosFragment.add(portfolioFragment)
            }
        }

        override fun getItem(position: Int): Fragment = portfoliosFragment[position]
        override fun getCount() = portfoliosFragment.size
        override fun getPageTitle(position: Int): CharSequence? {
            // The page title is just the page index as text, for example "2" for the third page.
            return position.toString()
        }

        /**
         * POSITION_NONE tells ViewPager that no page keeps its position after
         * notifyDataSetChanged, so every page is looked up again.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }

        /**
         * Refreshes only the page whose portfolio id equals the current one, and the page whose id
         * is -1, if each exists.
         */
        fun updateCurrentData() {
            portfoliosFragment.firstOrNull { it.portfolioId == currentPortfolioId }?.updatePortfolio()
            portfoliosFragment.firstOrNull { it.portfolioId == -1 }?.updatePortfolio()
        }
    }

    /**
     * Set to 1 each time initFilterPopup builds the popup. FilterClickListener holds this fragment
     * and can read or change it.
     */
    internal var currentFilter = 1
    /**
     * The four option rows of the sort popup, in the index order given in initFilterPopup.
     */
    internal val layouts = arrayListOf<FrameLayout>()

    /**
     * A scope with its own Job and this exception handler. An exception in one coroutine cancels
     * that Job, and the handler receives it.
     */
    val handler: CoroutineExceptionHandler = PortfolioExceptionHandler(CoroutineExceptionHandler.Key)
    val scope = CoroutineScope(Job() + handler)

}
