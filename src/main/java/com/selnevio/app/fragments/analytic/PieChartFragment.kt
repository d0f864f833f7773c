/*
 * Builds a donut chart and a matching sorted list for one category of portfolio data at a time.
 * updateData stores the period, category and year, then either calls updateChartData or goes
 * straight to setData on the main thread. setData refills a label-to-value map for every category
 * from DataCache, and updateChart picks one map by comparing currentTypeData with localized
 * strings. generatePieData turns that map into pie entries and colours and also pushes
 * DashboardItem rows to the shared DashboardAdapter, so chart and list are rebuilt together.
 * Tapping a slice maps its index back to a map key and scrolls the list to that row.
 */
package com.selnevio.app.fragments.analytic

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.adapters.DashboardAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.AssetType
import com.selnevio.app.data.Company
import com.selnevio.app.data.DashboardAsset
import com.selnevio.app.data.DashboardItem
import com.selnevio.app.data.Dividend
import com.selnevio.app.data.HistoryReaction
import com.selnevio.app.extensions.companyCurrencyPrice
import com.selnevio.app.extensions.getPercentTax
import com.selnevio.app.data.price
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import java.util.Random
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The fragment is its own chart-selection listener (registered in updateChart), so slice taps
 * arrive at onValueSelected. Every category map below is cleared and refilled on each setData
 * call, and getCurrentDataByIndex relies on the maps' key order to turn a slice index back into a
 * label.
 */
class PieChartFragment : Fragment(R.layout.fragment_pie_chart), OnChartValueSelectedListener {
    /**
     * Replaced in setDividends and then read by paidCalculator, getPercent, getAmount and
     * getAssets, so setDividends has to run before setPayouts and before the chart is built.
     */
    private var dividends = ArrayList<Dividend>()
    /**
     * Company id as a string mapped to the summed companyAmount of that company's dividends in the
     * period; the keys are parsed back with toInt, so they must stay numeric.
     */
    private var amounts: MutableMap<String, Double?> = mutableMapOf()
    /**
     * Company id string mapped to the position value, which is the user-currency price times the
     * count.
     */
    private var companies: MutableMap<String, Double?> = mutableMapOf()
    /**
     * Company id string mapped to the position value expressed in grams of gold; stays empty while
     * goldAsset is null.
     */
    private var companiesGold: MutableMap<String, Double?> = mutableMapOf()
    /**
     * Sector name, or the localized "other" string when an asset has no sector, mapped to the
     * summed position value.
     */
    private var sectors: MutableMap<String, Double?> = mutableMapOf()
    /**
     * Label from Formatter.assetTypeToString mapped to the summed position value.
     */
    private var assets: MutableMap<String, Double?> = mutableMapOf()
    /**
     * Display name from Formatter.marketName mapped to the summed position value; only codes
     * listed in markets are counted.
     */
    private var exchanges: MutableMap<String, Double?> = mutableMapOf()
    /**
     * Portfolio name mapped to the summed value of its assets; portfolios that share a name are
     * merged into one entry.
     */
    private var portfolios: MutableMap<String, Double?> = mutableMapOf()
    /**
     * Tag name mapped to the value of the current-portfolio assets carrying that tag.
     */
    private var tags: MutableMap<String, Double?> = mutableMapOf()
    /**
     * Holds at most two keys, the localized paid and non-paid labels, and each is added only when
     * its after-fee sum is above zero.
     */
    private var payouts: MutableMap<String, Double?> = mutableMapOf()
    /**
     * Reaction name mapped to the number of histories with that reaction in currentYear; counts
     * are stored as Double so the map fits generatePieData.
     */
    private var likes: MutableMap<String, Double?> = mutableMapOf()
    /**
     * Never cleared. setCompanies assigns a fresh colour on every run, drawn so that it differs
     * from every colour still stored, including that company's previous one.
     */
    private var companyColors: MutableMap<String, Int> = mutableMapOf()
    /**
     * One adapter for the fragment's lifetime; generatePieData replaces its rows on every chart
     * rebuild.
     */
    private val analyticAdapter = DashboardAdapter()
    /**
     * Period start passed to the DataCache dividend filters and compared with cached dividend data
     * in updateData.
     */
    internal var startDate: Long = 0L
    internal var endDate: Long = 0L
    /**
     * Result of Formatter.getTotalForDividends; shown in the centre for the dividends and payouts
     * tabs and passed to the adapter with every row set.
     */
    private var total: Double = 0.0
    /**
     * Price reference for the gold conversion. setGold does nothing while it is null, and
     * updateData takes the refresh path when the gold tab is requested while it is null.
     */
    var goldAsset: Company? = null
    var viewLayout: View? = null
    /**
     * Dividing the gold price by this gives the price of one gram, e.g. 1866 / 31.1 = 60 per gram.
     */
    private val ounceToGram = 31.1
    /**
     * Year filter for likes and for the per-month reaction histories.
     */
    private var currentYear: Int = 0
    /**
     * Filled by resolveAttribute in updateChart; its data field then holds the resolved colour.
     */
    val textColor = TypedValue()
    val backgroundColor = TypedValue()
    /**
     * Checked in this order by setExchanges, so exchange keys and slice indexes follow it; assets
     * on any other market are left out of the exchanges map.
     */
    private val markets = arrayListOf("WW", "GB", "RU", "DE", "PL", "CURRENCY")
    /**
     * Localized tab title of the selected category. Every branch compares it with getString
     * results, so it must come from the same string resources.
     */
    var currentTypeData: String = ""
    /**
     * Filled with month names in generatePieData for the likes tab. getAssets uses a name's
     * position here as the zero-based month number, so each name is added before getAssets is
     * called for it.
     */
    val monthsList = ArrayList<String>()

    /**
     * Sets up the list once per view with the shared adapter and keeps the root view in
     * viewLayout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLayout = view

        requireView().findViewById<RecyclerView>(R.id.analytic_recycler).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.analytic_recycler).adapter = analyticAdapter

        // The divider is built with the application context rather than the fragment's.
        val itemDecorator = DividerItemDecoration(SelneVioApp.instance.applicationContext, DividerItemDecoration.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.analytic_recycler).addItemDecoration(itemDecorator)
    }

    /**
     * Saves the period and category, then rebuilds everything on the main thread. The year's chart
     * (and the gold price for the gold tab) is fetched first when it is not cached yet. setData
     * touches views and calls getString, so it needs the fragment attached when it runs.
     */
    fun updateData(start: Long, end: Long, typeData: String, currentYear: Int) {
        this.currentYear = currentYear
        this.startDate = start
        this.endDate = end
        this.currentTypeData = typeData
        // Worked out before launching so the coroutine uses the category chosen for this call.
        val isGold = typeData == SelneVioApp.instance.getString(R.string.gold)
        // Each call gets a new scope and Job, with no dispatcher, so the block starts on
        // Dispatchers.Default; failures go to PieChartExceptionHandler along with this fragment.
        CoroutineScope(Job() + PieChartExceptionHandler(CoroutineExceptionHandler, this)).launch {
            // The refresh path is taken when no cached dividend data matches both the current
            // portfolio id and this start date, or when the gold tab is wanted before goldAsset is
            // set; otherwise cached data is drawn straight away on the main thread.
            if (DataCache.dividendsData.none { it.id == DataCache.currentPortfolioId && it.startDate == start } || (isGold && goldAsset == null))
                updateChartData(this)
            else withContext(Dispatchers.Main) { setData() }
        }
    }

    /**
     * Fills every map, not only the shown one, so switching tabs later reads current values;
     * setDividends comes first because setPayouts depends on it, and updateChart comes last
     * because it reads the maps.
     */
    fun setData() {
        setDividends()
        setCompanies()
        setSectors()
        setAssets()
        setPayouts()
        setExchanges()
        setPortfolios()
        setTags()
        setGold()
        setLikes()

        updateChart()
    }

    /**
     * Adds one entry per HistoryReaction value, including zero counts; keys are enum names, which
     * getReactionColor turns back with valueOf.
     */
    private fun setLikes() {
        likes.clear()
        HistoryReaction.values().forEach { reaction ->
            likes[reaction.toString()] = DataCache.getHistoriesByReaction(reaction).filter { CalendarUtils.getYearFromTimestamp(it.time) == currentYear }.size.toDouble()
        }
    }

    /**
     * Each position value in user currency is divided by the gold price per gram to give grams;
     * e.g. a position worth 600 with gold at 1866 per ounce (60 per gram) becomes 10 g.
     */
    private fun setGold() {
        companiesGold.clear()
        if (goldAsset == null) return
        DataCache.getCurrentPortfolioAsList().forEach { asset ->
            val type = DataCache.getCurrentPortfolioAsList().firstOrNull { it.companyId == asset.companyId }?.data?.type
            if (type.toString() != "null") {
                companiesGold[asset.companyId.toString()] = (asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count) / (goldAsset!!.companyCurrencyPrice(Settings.getUserCurrency())/ounceToGram)
            }
        }
    }

    /**
     * Sums profileAmount of the dividends whose paid flag matches and subtracts the asset's tax
     * percent when hasFee is set; e.g. 200 at 13% counts as 200 - 2 * 13 = 174. Dividends whose
     * asset is not found are skipped, and Settings.isTaxes is not consulted here.
     */
    private fun paidCalculator(isPaid: Boolean): Double {
        var paid = 0.0
        dividends.filter { it.isPaid == isPaid }.forEach {
            var tempTotal = it.profileAmount
            val asset = DataCache.getAssetById(it.companyId) ?: return@forEach
            if (it.hasFee) tempTotal -= tempTotal / 100 * asset.getPercentTax().toDouble()
            paid += tempTotal
        }
        return paid
    }

    /**
     * Each side is computed twice, once for the test and once for the stored value. Sums of zero
     * or below leave the label out, so the map can end up empty.
     */
    private fun setPayouts() {
        payouts.clear()

        if (paidCalculator(true) > 0) {
            payouts[getString(R.string.paid)] = paidCalculator(true)
        }

        if (paidCalculator(false) > 0) {
            payouts[getString(R.string.non_paid)] = paidCalculator(false)
        }
    }

    /**
     * Skips portfolios of type TOTAL. A null name is stored under the empty string, so unnamed
     * portfolios are merged with one another.
     */
    private fun setPortfolios() {
        portfolios.clear()
        val portfoliosList = DataCache.getAllPortfolios()
        portfoliosList.forEach { portfolio ->
            if (portfolio.type != Enums.PortfolioType.TOTAL) {
                // The sum over a portfolio's assets of user-currency price times count; an empty
                // portfolio gives 0.0 and still gets a key.
                val rawAmount = portfolio.assets.map { asset -> asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count }.sum()

                if (portfolios.containsKey(portfolio.name ?: "")) {
                    val oldAmount = portfolios[portfolio.name ?: ""]
                    portfolios[portfolio.name ?: ""] = oldAmount?.plus(rawAmount)
                } else {
                    portfolios[portfolio.name ?: ""] = rawAmount
                }
            }
        }
    }

    /**
     * Keys are display names from Formatter.marketName; getAssets maps a key back to a market with
     * Formatter.marketType to list its holdings.
     */
    private fun setExchanges() {
        exchanges.clear()
        markets.forEach { market ->
            val assetsByMarket = DataCache.getCurrentPortfolioAsList().filter { it.data.market == market }
            // A market with no assets gets no key, so the chart has no zero slices for it.
            if (assetsByMarket.isNotEmpty()) {
                assetsByMarket.forEach { asset ->

                    if (exchanges.containsKey(Formatter.marketName(market))) {
                        exchanges[Formatter.marketName(market)] = exchanges[Formatter.marketName(market)]?.plus(asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count)
                    } else {
                        exchanges[Formatter.marketName(market)] = asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count
                    }
                }
            }
        }
    }

    /**
     * Walks AssetType values in declaration order, so keys and slice indexes follow that order;
     * types without assets get no key.
     */
    private fun setAssets() {
        assets.clear()
        AssetType.values().forEach { type ->
            DataCache.getCurrentPortfolioAsList().filter { it.data.type == type }.forEach { asset ->
                if (assets.containsKey(Formatter.assetTypeToString(type))) {
                    assets[Formatter.assetTypeToString(type)] = assets[Formatter.assetTypeToString(type)]?.plus(asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count)
                } else {
                    assets[Formatter.assetTypeToString(type)] = asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count
                }
            }
        }
    }

    /**
     * Stores one value per company id, so the last asset seen for an id replaces the earlier ones;
     * a colour is picked for each stored id.
     */
    private fun setCompanies() {
        companies.clear()
        DataCache.getCurrentPortfolioAsList().forEach { asset ->
            val type = DataCache.getCurrentPortfolioAsList().firstOrNull { it.companyId == asset.companyId }?.data?.type
            if (type.toString() != "null") {
                companies[asset.companyId.toString()] = (asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count)

                // The loop redraws until the colour matches none already stored for any company.
                var color = getRandomColor()
                while (companyColors.values.contains(color)) {
                    color = getRandomColor()
                }
                companyColors[asset.companyId.toString()] = color

            }
        }
    }

    /**
     * Assets without sector data are grouped under the localized "other" label, and getAssets uses
     * the same fallback to find them again.
     */
    private fun setSectors() {
        sectors.clear()
        DataCache.getCurrentPortfolioAsList().forEach { asset ->
            val sectorName = asset.data.sectorData?.name ?: getString(R.string.other)
            if (sectors.containsKey(sectorName)) {
                sectors[sectorName] = sectors[sectorName]?.plus(asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count)
            } else {
                sectors[sectorName] = asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count
            }
        }
    }

    /**
     * For each tag, adds every current-portfolio asset that carries it. In a total portfolio the
     * quantity comes from DataCache.getCountAssetForTag for the tag id and company; otherwise the
     * asset's own count is used.
     */
    private fun setTags() {
        tags.clear()
        DataCache.getAllTags().forEach { tag ->
            DataCache.getCurrentPortfolioAsList().forEach { asset ->
                if (asset.settings?.tags?.contains(tag) == true) {
                    if (DataCache.getCurrentPortfolio().isTotal) {
                        // A tag with a null name or id ends the whole method, so any tags after it
                        // are not counted.
                        val name = tag.name ?: return
                        val id = tag.id ?: return

                        if (tags.containsKey(name)) {
                            tags[name] = tags[name]?.plus(asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * DataCache.getCountAssetForTag(id, asset.companyId))
                        } else {
                            tags[name] = asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * DataCache.getCountAssetForTag(id, asset.companyId)
                        }
                    } else {
                        val name = tag.name ?: return

                        if (tags.containsKey(name)) {
                            tags[name] = tags[name]?.plus(asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count)
                        } else {
                            tags[name] = asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads the dividends from startDate and sums companyAmount per company id, skipping
     * dividends whose asset is not found. total is computed from the full list, including the
     * skipped ones.
     */
    private fun setDividends() {
        dividends.clear()
        amounts.clear()

        dividends = DataCache.getFilterDividendsAsList(startDate = startDate)
        dividends.forEach { dividend ->
            val asset = DataCache.getAssetById(dividend.companyId) ?: return@forEach
            if (amounts.containsKey(dividend.companyId.toString())) {
                amounts[dividend.companyId.toString()] = amounts[dividend.companyId.toString()]?.plus(dividend.companyAmount)
            } else {
                amounts[dividend.companyId.toString()] = dividend.companyAmount
            }

            val tempTotal: Double = amounts[dividend.companyId.toString()] ?: return
            if (dividend.hasFee) {
                asset.getPercentTax()
            } else {
                amounts[dividend.companyId.toString()] = tempTotal
            }
        }

        this.total = Formatter.getTotalForDividends(this.dividends)
    }

    /**
     * Fully opaque colour with random red, green and blue channels; a new Random is created on
     * each call.
     */
    private fun getRandomColor(): Int {
        val rnd = Random()
        return Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256))
    }

    /**
     * Fixed opaque colour used for every slice on the gold tab.
     */
    private fun getGoldColor(): Int {
        return Color.argb(255, 249, 166, 2)
    }

    private fun updateChart() {
        val pieChart = requireView().findViewById<PieChart>(R.id.pie_chart)
        pieChart.clear()

        // Falls back to the application context for theme lookups, but requireView and getString
        // still need an attached fragment.
        val context: Context = context ?: SelneVioApp.instance
        context.theme.resolveAttribute(android.R.attr.textColorPrimary, textColor, true)
        context.theme.resolveAttribute(R.attr.background_for_card, backgroundColor, true)


        // Picks the map by comparing the tab title with localized strings; anything unmatched,
        // including the portfolios tab, draws the portfolios map.
        pieChart.data = when {
            currentTypeData == getString(R.string.tabs_assets) -> generatePieData(assets)
            currentTypeData == getString(R.string.tabs_dividends_coupons) -> generatePieData(amounts)
            currentTypeData == getString(R.string.tabs_companies) -> generatePieData(companies)
            currentTypeData == getString(R.string.tabs_exchanges) -> generatePieData(exchanges)
            currentTypeData == getString(R.string.added_asset_payouts) -> generatePieData(payouts)
            currentTypeData == getString(R.string.sectors_title) -> generatePieData(sectors)
            currentTypeData == getString(R.string.tags) -> generatePieData(tags)
            currentTypeData == getString(R.string.tabs_likes) -> generatePieData(likes)
            currentTypeData == getString(R.string.gold) -> generatePieData(companiesGold)
            else -> generatePieData(portfolios)
        }

        // The centre text comes from getTotal and uses the theme's primary text colour resolved
        // above.
        pieChart.centerText = getTotal(currentTypeData)
        pieChart.setCenterTextColor(textColor.data)
        pieChart.setCenterTextSize(15f)
        pieChart.legend.isEnabled = false
        pieChart.isRotationEnabled = false
        // A 94 percent hole leaves a thin ring. The hole is filled with the card background colour
        // so the centre text sits on it.
        pieChart.holeRadius = 94f
        pieChart.legend.isEnabled = false
        pieChart.description.isEnabled = false
        pieChart.setDrawMarkers(false)
        pieChart.setDrawEntryLabels(false)
        pieChart.setHoleColor(backgroundColor.data)
        pieChart.isClickable = false
        pieChart.data.setDrawValues(false)

        // Registered after the data is set, so taps go to onValueSelected.
        pieChart.setOnChartValueSelectedListener(this)
    }

    /**
     * Builds entries in map order, then colours, then list rows. PieDataSet pairs colours with
     * entries by index, so each colour loop below follows the same map order.
     */
    private fun generatePieData(data: Map<String, Double?>): PieData {
        val entries: ArrayList<PieEntry> = ArrayList()
        val colors: ArrayList<Int> = ArrayList()
        val amountItems = ArrayList<DashboardItem>()

        // On the dividends tab the slice size is recomputed from all of the company's period
        // dividends in USD rather than taken from the map value, less tax when taxes are on and
        // the company's first dividend has a fee; e.g. 50 USD at 10% gives a slice of 45.
        // Companies with no matching dividend or asset get no slice.
        if (currentTypeData == getString(R.string.tabs_dividends_coupons)) {
            data.forEach { item ->
                val dividend = dividends.firstOrNull { it.companyId == item.key.toInt() } ?: return@forEach
                val asset = DataCache.getAssetById(item.key.toInt()) ?: return@forEach

                var percent = 0f
                DataCache.getFilterDividendsAsList(startDate = startDate).filter { it.companyId == asset.companyId }.forEach { percent += it.getCompanyAmount("USD").toFloat() }

                if (Settings.isTaxes() && dividend.hasFee) {
                    percent -= (percent / 100) * asset.getPercentTax().toFloat()
                }
                entries.add(PieEntry(percent, item.key))
            }
        } else {
            data.forEach { item ->
                entries.add(PieEntry(if (item.value != null) item.value!!.toFloat() else 0f, item.key))
            }
        }

        // Exchange colours are fixed per localized exchange name, and any name that is not listed
        // shares the LSE colour.
        if (currentTypeData == getString(R.string.tabs_exchanges)) {
            data.forEach { company ->
                var color = when (company.key) {
                    getString(R.string.moex) -> resources.getColor(R.color.moex)
                    getString(R.string.nasdaq) -> resources.getColor(R.color.nasdaq)
                    getString(R.string.frankfurt) -> resources.getColor(R.color.frankfurt)
                    getString(R.string.gpw) -> resources.getColor(R.color.gpw)
                    getString(R.string.lse) -> resources.getColor(R.color.lse)
                    else -> resources.getColor(R.color.lse)
                }
                colors.add(color)
                amountItems.add(DashboardItem(company.key, getAmount(data[company.key] ?: 0.0, company.key, currentTypeData), data[company.key] ?: 0.0, color, assetList = getAssets(company.key)))
            }
        } else if (currentTypeData == getString(R.string.tabs_portfolios)) {
            // Portfolio colours are random each time and drawn so that no two slices in this chart
            // share one.
            data.forEach { company ->
                var color = getRandomColor()
                while (colors.contains(color)) {
                    color = getRandomColor()
                }
                colors.add(color)
                amountItems.add(DashboardItem(company.key, getAmount(data[company.key] ?: 0.0, company.key, currentTypeData), data[company.key] ?: 0.0, color, assetList = getAssets(company.key)))
            }
        } else if (currentTypeData == getString(R.string.tabs_companies)) {
            // Reuses the colour from setCompanies and redraws only when that colour is already
            // used in this chart; rows show the company name from Formatter.company and carry the
            // company object.
            data.forEach { company ->
                var color = companyColors[company.key] ?: getRandomColor()
                while (colors.contains(color)) {
                    color = getRandomColor()
                }
                colors.add(color)
                val name = Formatter.company(company.key.toInt())
                amountItems.add(DashboardItem(name, getAmount(data[company.key] ?: 0.0, company.key, currentTypeData), data[company.key] ?: 0.0, color, DataCache.getCompanyById(company.key.toInt())))
            }
        } else if (currentTypeData == getString(R.string.tabs_dividends_coupons)) {
            // Same colouring as the companies tab, but the row's numeric value comes from
            // getPercent rather than from the map.
            data.forEach { company ->
                var color = companyColors[company.key] ?: getRandomColor()
                while (colors.contains(color)) {
                    color = getRandomColor()
                }
                colors.add(color)
                val name = Formatter.company(company.key.toInt())
                amountItems.add(DashboardItem(name, getAmount(data[company.key] ?: 0.0, company.key, currentTypeData), getPercent(company.key), color))
            }
        } else if (currentTypeData == getString(R.string.gold)) {
            // Every gold slice gets the same colour, and each row carries goldAsset.
            data.forEach { company ->
                val color = getGoldColor()
                colors.add(color)
                amountItems.add(DashboardItem(Formatter.company(company.key.toInt()), getAmount(data[company.key] ?: 0.0, company.key, currentTypeData), data[company.key] ?: 0.0, color, goldAsset))
            }
        } else if (currentTypeData == getString(R.string.tabs_likes)) {
            // Slices come from the likes map with reaction colours. The list instead has one row
            // per month that has any reaction history: the value is the number of liked histories,
            // max is the number of all histories that month, and the amount is the liked
            // histories' price times count.
            monthsList.clear()
            data.forEach { item ->
                colors.add(getReactionColor(item.key))
            }

            // The month index i is zero-based for the DataCache and CalendarUtils calls, while
            // Formatter.monthName takes i + 1.
            for (i in 0..11) {
                val monthName = Formatter.monthName(i + 1)
                monthsList.add(monthName)

                var amountMonth = 0.0
                DataCache.getHistoryWithReactionListByDate(i, currentYear).forEach { history ->
                    history.price(Settings.getUserCurrency()) * history.count
                    if (history.reaction == HistoryReaction.LIKE) {
                        amountMonth += (history.price(Settings.getUserCurrency()) * history.count)
                    }
                }

                if (DataCache.getHistoryWithReactionListByDate(i, currentYear).filter { it.reaction != null }.isNotEmpty()) {
                    val monthAmount = Formatter.amount(amountMonth)
                    val monthValue = DataCache.getHistoryWithReactionListByDate(i, currentYear).size.toDouble()
                    val valueSuccessItem = DataCache.getHistoryWithReactionListByDate(i, currentYear).filter { it.reaction == HistoryReaction.LIKE }.size.toDouble()

                    amountItems.add(DashboardItem(monthName, monthAmount, valueSuccessItem, getReactionColor(HistoryReaction.LIKE.toString()), assetList = getAssets(monthName), secondColor = getReactionColor(HistoryReaction.DISLIKE.toString()), max = monthValue))
                }
            }
        } else {
            // Covers the assets, sectors, tags and payouts tabs. Their labels are rarely company
            // ids, so a colour is usually drawn at random and kept unique within the chart.
            data.forEach { company ->
                var color = companyColors[company.key] ?: getRandomColor()
                while (colors.contains(color)) {
                    color = getRandomColor()
                }
                colors.add(color)
                amountItems.add(DashboardItem(company.key, getAmount(data[company.key] ?: 0.0, company.key, currentTypeData), data[company.key] ?: 0.0, color, assetList = getAssets(company.key)))
            }
        }

        val pieDataSet = PieDataSet(entries, "Quarterly Revenues 2015")
        pieDataSet.colors = colors

        // A 4-pixel gap separates neighbouring slices.
        pieDataSet.sliceSpace = 4f
        pieDataSet.valueLineWidth = 50f
        pieDataSet.formLineWidth= 100f

        // Only the list rows are sorted. Chart entries keep map order, so a slice index still
        // matches the map's key order in getCurrentDataByIndex.
        amountItems.sortWith(PercentDescendingComparator())

        analyticAdapter.setData(data = amountItems, total = total, dashboardType = currentTypeData)

        return PieData(pieDataSet)
    }

    /**
     * valueOf throws IllegalArgumentException for a string that is not a HistoryReaction name; the
     * keys passed from setLikes are enum names. Reactions other than like and dislike get grey.
     */
    private fun getReactionColor(reaction: String): Int {
        return when (HistoryReaction.valueOf(reaction)) {
            HistoryReaction.DISLIKE -> Color.argb(255, 255, 0, 0)
            HistoryReaction.LIKE -> Color.argb(255, 0, 255, 0)
            else -> Color.argb(255, 66, 75, 73)
        }
    }

    /**
     * Sums the company's period dividends in USD and subtracts the tax percent when taxes are
     * enabled and the company's first dividend has a fee; returns 0.0 when there is no dividend or
     * asset.
     */
    private fun getPercent(companyId: String): Double {
        val dividend = dividends.firstOrNull { it.companyId == companyId.toInt() } ?: return 0.0
        val asset = DataCache.getAssetById(companyId.toInt()) ?: return 0.0

        var percent = 0.0
        DataCache.getFilterDividendsAsList(startDate = startDate).filter { it.companyId == asset.companyId }.forEach { percent += it.getCompanyAmount("USD") }

        if (Settings.isTaxes() && dividend.hasFee) {
            percent -= (percent / 100) * asset.getPercentTax().toDouble()
        }
        return percent
    }

    /**
     * Formats a row amount for the current tab. Dividends show a plus sign, the after-tax value
     * and the tax percent, e.g. 100 at 13% gives 87 followed by (-13%). Companies use the
     * company's own formatting, gold uses weight units, and every other tab uses plain
     * Formatter.amount.
     */
    private fun getAmount(amount: Double, companyId: String, typeData: String): String {
        if (typeData == getString(R.string.tabs_dividends_coupons)) {
            // Returns an empty string when the company has no dividend in the period or its asset
            // is missing.
            val dividend = dividends.firstOrNull { it.companyId == companyId.toInt() } ?: return ""
            val asset = DataCache.getAssetById(companyId.toInt()) ?: return ""

            var totalRaw = amount

            if (Settings.isTaxes() && dividend.hasFee) {
                totalRaw -= (amount / 100) * asset.getPercentTax().toDouble()
            } else {
                totalRaw
            }

            // A zero amount is formatted without a plus sign or tax suffix.
            return if (amount != 0.0) "+${Formatter.amount(totalRaw, asset.data)}" + if (dividend.hasFee && Settings.isTaxes() && asset.getPercentTax().toDouble() != 0.0) " (-${asset.getPercentTax()}%)" else "" else Formatter.amount(totalRaw, 0)
        } else if (typeData == getString(R.string.tabs_companies)) {
            val company = DataCache.getCompanyById(companyId.toInt()) ?: return ""
            return Formatter.amount(amount, company)
        } else if (typeData == getString(R.string.gold)) {
            return when {
                // Weight thresholds: below 1000 shows grams, 1000 up to 999999 shows kilograms
                // (e.g. 2500 becomes 2.5 kg), and anything larger shows tonnes.
                amount < 1000 -> "${Formatter.number(amount)} ${getString(R.string.gram_short)}"
                amount >= 1000 && amount < 999999 -> "${Formatter.number(amount / 1000)} ${getString(R.string.kg_short)}"
                else -> "${Formatter.number(amount / 1000000)} ${getString(R.string.t_short)}"
            }
        }

        return Formatter.amount(amount)
    }

    /**
     * Lists the holdings behind one list row by matching its label back to the grouping that built
     * it: market, asset type, paid label, sector, tag, portfolio name or month.
     */
    private fun getAssets(name: String): MutableList<DashboardAsset> {
        val assets: MutableList<DashboardAsset> = mutableListOf()

        if (currentTypeData == SelneVioApp.instance.getString(R.string.tabs_exchanges)) {
            DataCache.getCurrentPortfolioAsList().filter { it.data.market == Formatter.marketType(name) }.forEach { asset ->
                assets.add(DashboardAsset(asset, asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count))
            }
        } else if (currentTypeData == getString(R.string.tabs_assets)) {
            DataCache.getCurrentPortfolioAsList().filter { it.data.type == Formatter.assetStringToType(name) }.forEach { asset ->
                assets.add(DashboardAsset(asset, asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count))
            }
        } else if (currentTypeData == getString(R.string.added_asset_payouts)) {
            // The row label decides which side is listed. Dividends are merged by companyCode into
            // one entry each, with tax subtracted when hasFee is set, in the same way as
            // paidCalculator.
            val payout = name == getString(R.string.paid)
            dividends.filter { it.isPaid == payout }.forEach { dividend ->
                var tempTotal = dividend.profileAmount
                val asset = DataCache.getAssetById(dividend.companyId) ?: return@forEach

                if (dividend.hasFee) {
                    tempTotal -= (tempTotal / 100) * asset.getPercentTax().toDouble()
                }
                val existing = assets.firstOrNull { it.asset.data.companyCode == asset.data.companyCode }
                if (existing == null) {
                    assets.add(DashboardAsset(asset, tempTotal))
                } else {
                    existing.amount += tempTotal
                }
            }
        } else if (currentTypeData == SelneVioApp.instance.getString(R.string.sectors_title)) {
            DataCache.getCurrentPortfolioAsList().filter { (it.data.sectorData?.name ?: SelneVioApp.instance.getString(R.string.other)) == name }.forEach { asset ->
                assets.add(DashboardAsset(asset, asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count))
            }
        } else if (currentTypeData == SelneVioApp.instance.getString(R.string.tags)) {
            // Uses the first tag with this name. When there is none, tag is null, and only assets
            // whose tag list contains null are matched.
            val tag = DataCache.getAllTags().firstOrNull { it.name == name }
            DataCache.getCurrentPortfolioAsList().filter { it.settings?.tags?.contains(tag) == true }.forEach { asset ->
                assets.add(DashboardAsset(asset, asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count))
            }
        } else if (currentTypeData == getString(R.string.tabs_portfolios)) {
            // Every portfolio with this name contributes its assets, in line with how
            // setPortfolios merges names.
            DataCache.getAllPortfolios().forEach { portfolio ->
                if (name == portfolio.name) {
                    portfolio.assets.forEach { asset ->
                        assets.add(DashboardAsset(asset, asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count))
                    }
                }
            }

            Formatter.amount(portfolios.values.map { it!! }.sum())
        } else if (currentTypeData == getString(R.string.tabs_likes)) {
            // Position in monthsList is the zero-based month, which is compared with
            // CalendarUtils.getMonthFromTimestamp; only liked histories from currentYear are
            // listed.
            val month = monthsList.indexOf(name)

            DataCache.getCurrentPortfolio().assets.forEach { asset ->
                asset.transactionData?.forEach { history ->
                    if (CalendarUtils.getMonthFromTimestamp(history.time) == month && CalendarUtils.getYearFromTimestamp(history.time) == currentYear) {
                        if (history.reaction == HistoryReaction.LIKE) {
                            assets.add(DashboardAsset(asset, history.price(Settings.getUserCurrency()) * history.count, history))
                        }
                    }
                }
            }

            Formatter.amount(portfolios.values.map { it!! }.sum())
        }

        return assets
    }

    /**
     * Builds the centre text. The dividends and payouts tabs show total, tags shows a count or a
     * hint when there are none, and unmatched tabs show the current portfolio value.
     */
    private fun getTotal(typeData: String): String {
        return when {
            typeData == getString(R.string.tabs_dividends_coupons) -> Formatter.amount(total)
            typeData == getString(R.string.added_asset_payouts) -> Formatter.amount(total)
            typeData == getString(R.string.tabs_portfolios) -> Formatter.amount(portfolios.values.map { it!! }.sum())
            typeData == getString(R.string.tags) -> {
                if (tags.isEmpty()) getString(R.string.try_tags) else "${tags.size} ${SelneVioApp.instance.applicationContext.resources.getString(R.string.count)}"
            }
            typeData == getString(R.string.tabs_likes) -> {
                // The like share is likes over all reactions, e.g. 3 of 12 gives 25.00%. With no
                // reactions this is 0 / 0, which is NaN, so only the count text is shown.
                val allPercent = likes.values.map { it ?: 0.0 }.sum()
                var valueSuccessItem = likes[HistoryReaction.LIKE.toString()] ?: 0.0
                val percent: Double = (valueSuccessItem / allPercent) * 100

                // A count of 1 and counts of 2 or 3 each use their own plural string; 0 and 4 or
                // more use the general one.
                if (percent.isNaN()) resources.getString(R.string.success_histories, valueSuccessItem.toInt().toString())
                else "${String.format("%.2f", percent)}%\n${when {
                    valueSuccessItem.toInt() == 0 -> resources.getString(R.string.success_histories, valueSuccessItem.toInt().toString())
                    valueSuccessItem.toInt() == 1 -> resources.getString(R.string.success_history, valueSuccessItem.toInt().toString())
                    2 <= valueSuccessItem.toInt() && 3 >= valueSuccessItem.toInt() -> resources.getString(R.string.two_three_success_histories, valueSuccessItem.toInt().toString())
                    else -> resources.getString(R.string.success_histories, valueSuccessItem.toInt().toString())
                }}"
            }
            typeData == getString(R.string.gold) -> {
                // Sums grams across companies and uses the same unit thresholds as getAmount.
                var goldTotal = companiesGold.values.map { it!! }.sum()

                "${
                    when {
                        goldTotal < 1000 -> "${Formatter.number(goldTotal)} ${getString(R.string.gram_short)}"

                        goldTotal >= 1000 && goldTotal < 999999 -> "${Formatter.number(goldTotal / 1000)} ${getString(R.string.kg_short)}"

                        else -> "${Formatter.number(goldTotal / 1000000)} ${getString(R.string.t_short)}"
                    }
                } ${getString(R.string.gold_weight_title)}${System.lineSeparator()}${getString(R.string.your_portfolio_weight)}"
            }
            typeData == getString(R.string.tabs_companies) -> {
                // Shows the portfolio value, then on the next line the number of companies whose
                // value is above zero.
                Formatter.amount(DataCache.getCurrentPortfolio().assets.map { asset -> asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count }.sum()) + System.lineSeparator() + Formatter.countCompanies(companies.keys.filter {
                    companies[it] ?: 0.0 > 0.0
                }.size)
            }
            else -> {
                Formatter.amount(DataCache.getCurrentPortfolio().assets.map { asset ->  asset.data.companyCurrencyPrice(Settings.getUserCurrency()) * asset.count }.sum())
            }
        }
    }

    /**
     * Turns the slice's x index into a label and scrolls the list to that row; a null highlight is
     * ignored.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {
        scrollToName(getCurrentDataByIndex(h?.x?.toInt() ?: return))
    }

    private fun scrollToName(name: String) {
        // Scrolls to the row first, then asks the adapter to select it by the same name.
        requireView().findViewById<RecyclerView>(R.id.analytic_recycler).layoutManager?.scrollToPosition(analyticAdapter.getPositionByName(name))
        analyticAdapter.clickTo(name)
    }

    override fun onNothingSelected() {}

    /**
     * Reads the key at the slice index from the map the chart was drawn from. Company ids are
     * turned into names with Formatter.company to match the row names, and unlisted tabs such as
     * likes give an empty string.
     */
    private fun getCurrentDataByIndex(index: Int): String {
        return when {
            currentTypeData == getString(R.string.tabs_exchanges) -> exchanges.keys.toList()[index]
            currentTypeData == getString(R.string.tabs_portfolios) -> portfolios.keys.toList()[index]
            currentTypeData == getString(R.string.tabs_companies) -> Formatter.company(companies.keys.toList()[index].toInt())
            currentTypeData == getString(R.string.tabs_dividends_coupons) -> Formatter.company(amounts.keys.toList()[index].toInt())
            currentTypeData == getString(R.string.gold) -> Formatter.company(companiesGold.keys.toList()[index].toInt())
            currentTypeData == getString(R.string.tabs_assets) -> assets.keys.toList()[index]
            currentTypeData == getString(R.string.added_asset_payouts) -> payouts.keys.toList()[index]
            currentTypeData == getString(R.string.sectors_title) -> sectors.keys.toList()[index]
            currentTypeData == getString(R.string.tags) -> tags.keys.toList()[index]
            else -> ""
        }
    }
}
