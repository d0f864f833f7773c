/*
 * Draws a pie chart and a sorted list of the current portfolio's holdings or dividends for one
 * year, grouped by the tab the user picks. updateData runs Web.requestChart off the main thread.
 * Back on the main thread it rebuilds every grouping map from DataCache and redraws. A tab change
 * only redraws from the maps already built, with no new request. generatePieData turns the chosen
 * map into slices, colors and list rows for DashboardAdapter. companyColors, set in setCompanies,
 * is shared by the dividends and companies views, and total, set in setDividends, feeds the centre
 * text and the adapter.
 */
package com.selnevio.app.activities

import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.adapters.DashboardAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Asset
import com.selnevio.app.data.AssetType
import com.selnevio.app.data.Company
import com.selnevio.app.data.DashboardItem
import com.selnevio.app.data.Dividend
import com.selnevio.app.extensions.companyCurrencyPrice
import com.selnevio.app.extensions.getPercentTax
import com.selnevio.app.extensions.isTax
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import kotlinx.android.synthetic.main.activity_pie_chart.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PieChartActivity : AppCompatActivity() {

    /**
     * Sum of the loaded dividends from Formatter.getTotalForDividends. It is the centre value for
     * the dividends and payouts tabs and is passed to the adapter on every tab.
     */
    private var total = 0.0

    private var dividends = arrayListOf<Dividend>()
    /**
     * Company id as text to the sum of companyAmount over its dividends, before any tax; tax is
     * applied only when the row text is built in getAmount.
     */
    private var amounts: MutableMap<String, Double?> = mutableMapOf()
    /**
     * Company id as text to holding value in the user's currency. A later asset with the same
     * companyId overwrites the earlier value instead of adding to it.
     */
    private var companies: MutableMap<String, Double?> = mutableMapOf()
    private var sectors: MutableMap<String, Double?> = mutableMapOf()
    private var assets: MutableMap<String, Double?> = mutableMapOf()
    private var exchanges: MutableMap<String, Double?> = mutableMapOf()
    private var portfolios: MutableMap<String, Double?> = mutableMapOf()
    private var payouts: MutableMap<String, Double?> = mutableMapOf()
    /**
     * Company id as text to a slice color. It is never cleared, so ids from earlier loads keep
     * blocking their colors when new ones are drawn.
     */
    private var companyColors: MutableMap<String, Int> = mutableMapOf()

    /**
     * Parses in the device's default time zone, while THIS_YEAR is read in UTC.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy")

    private var portfolioPosition = Settings.choosePortfolio

    /**
     * This is captured when the activity is created and is written back to Settings on back press.
     * That undoes a portfolio switch made from the intent extra. A recreated activity takes it
     * from its saved state, because Settings already holds the switched portfolio by then.
     */
    private var oldPosition = Settings.choosePortfolio

    private val defIconColor = 0xFF202030.toInt()
    private val colorWhite = 0xFFFFFFFF.toInt()
    /**
     * Epoch milliseconds, 0 unless the intent or the year picker sets them; both go to
     * Web.requestChart, but setDividends uses only startDate.
     */
    private var startDate: Long = 0
    private var endDate: Long = 0

    private var analyticAdapter = DashboardAdapter()

    /**
     * Market codes grouped by setExchanges, in this order; assets whose market is not listed here
     * fall out of the exchanges view.
     */
    private val markets = arrayListOf("WW", "GB", "RU", "DE", "CURRENCY")

    /**
     * Holds the localized title of the selected tab; updateChart, generatePieData, getAmount and
     * getTotal all pick their branch by comparing it with getString results.
     */
    var currentTypeData: String = ""

    val THIS_YEAR = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR)
    var companyId: String = ""

    /**
     * yearsList reads this during construction, while it still equals THIS_YEAR; later picker
     * changes do not rebuild the list.
     */
    var currentYear = THIS_YEAR
    /**
     * Picker value 1 maps to this year, 2 to next year and 3 to last year. The listener reads
     * yearsList[newVal - 1].
     */
    private val yearsList = arrayOf((THIS_YEAR).toString(), (currentYear + 1).toString(), (currentYear - 1).toString())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pie_chart)

        // The picker runs from 1 to 3 and shows the year strings in place of the numbers.
        number_picker.minValue = 1
        number_picker.maxValue = yearsList.size
        number_picker.displayedValues = yearsList

        startDate = intent.getLongExtra("start_time", startDate)
        endDate = intent.getLongExtra("end_time", endDate)

        // For a picked year Y the range becomes midnight 01/01/Y up to midnight 01/01/(Y+1), so
        // one whole calendar year is requested again.
        number_picker.setOnValueChangedListener { _, _, newVal ->
            endDate = dateFormat.parse("01/01/${yearsList[newVal - 1].toInt() + 1}").time // +1 year (next)
            startDate = dateFormat.parse("01/01/${yearsList[newVal - 1].toInt()}").time
            currentYear = yearsList[newVal - 1].toInt()
            updateData()
        }


        // The dividends tab is checked before the group listener is attached at the types line, so
        // this does not trigger updateChart; the first chart comes from updateData at the end of
        // onCreate.
        currentTypeData = getString(R.string.tabs_dividends_coupons)
        tabs_dividends_coupons.isChecked = true

        savedInstanceState?.let { oldPosition = it.getInt("old_position", oldPosition) }
        // Without the extra this falls back to oldPosition, so no portfolio switch happens.
        portfolioPosition = intent.getIntExtra("portfolio_position", oldPosition)
        // The global portfolio choice is only switched when the intent asks for a different
        // portfolio than the current one; DataCache.currentPortfolio follows it.
        if (portfolioPosition != oldPosition) {
            Settings.choosePortfolio = portfolioPosition
        }

        // Only switches which map is drawn; the data is not requested again.
        types.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.tabs_assets -> {
                    currentTypeData = getString(R.string.tabs_assets)
                }
                R.id.tabs_sectors -> {
                    currentTypeData = getString(R.string.sectors_title)
                }
                R.id.tabs_companies -> {
                    currentTypeData = getString(R.string.tabs_companies)
                }
                R.id.tabs_dividends_coupons -> {
                    currentTypeData = getString(R.string.tabs_dividends_coupons)
                }
                R.id.tabs_exchanges -> {
                    currentTypeData = getString(R.string.tabs_exchanges)
                }
                R.id.tabs_payouts -> {
                    currentTypeData = getString(R.string.added_asset_payouts)
                }
                R.id.tabs_portfolios -> {
                    currentTypeData = getString(R.string.tabs_portfolios)
                }
            }
            updateChart()
        }

        val closeButton: ImageView = findViewById(R.id.close)
        // Goes through onBackPressed so the portfolio choice is restored the same way as a
        // hardware back press.
        closeButton.setOnClickListener {
            onBackPressed()
        }

        analytic_recycler.layoutManager = LinearLayoutManager(this)
        analytic_recycler.adapter = analyticAdapter
        val dividerItemDecoration = DividerItemDecoration(
            SelneVioApp.instance.applicationContext,
            DividerItemDecoration.VERTICAL
        )
        analytic_recycler.addItemDecoration(dividerItemDecoration)
        updateData()
    }

    /**
     * Each call makes a new scope that is not tied to the activity. setDividends must run before
     * setPayouts because paidCalculator reads the dividends list, and setCompanies must run before
     * updateChart so companyColors is filled when slices are colored.
     */
    private fun updateData() {
        CoroutineScope(Job() + Web.handler).launch {
            Web.requestChart(DataCache.currentPortfolioId, startDate, endDate)
            launch(Dispatchers.Main) {
                setDividends()
                setCompanies()
                setSectors()
                setAssets()
                setPayouts()
                setExchanges()
                setPortfolios()
                updateChart()
            }
        }
    }

    /**
     * Sums profileAmount for dividends whose isPaid matches, taking off the asset's tax percent
     * when isTax is set. For example, 100 with 13% becomes 100 - 1 * 13 = 87. If any dividend's
     * asset is missing from DataCache, the whole result is 0.0.
     */
    private fun paidCalculator(paid: Boolean): Double {
        val list = dividends.filter { it.isPaid == paid }
        var sum = 0.0
        for (dividend in list) {
            var amount = dividend.profileAmount
            val company = DataCache.getAssetById(dividend.companyId) ?: return 0.0
            if (company.isTax)
                amount -= (amount / 100) * company.getPercentTax()
            sum += amount
        }
        return sum
    }

    /**
     * At most two slices; a state whose sum is zero or negative is left out. Each sum is computed
     * twice, once for the check and once to store.
     */
    private fun setPayouts() {
        payouts.clear()

        if (paidCalculator(true) > 0.0)
            payouts[this.resources.getString(R.string.paid)] = paidCalculator(true)
        if (paidCalculator(false) > 0.0)
            payouts[this.resources.getString(R.string.non_paid)] = paidCalculator(false)

    }

    /**
     * Covers every profile portfolio except the TOTAL type, not just the current one. A null name
     * becomes the empty key, and portfolios with equal names overwrite each other.
     */
    private fun setPortfolios() {
        portfolios.clear()
        val reportPortfolios = arrayListOf<com.selnevio.app.data.Portfolio>()
        reportPortfolios.addAll(DataCache.profile.portfolios)

        for (portfolio in reportPortfolios)
            if (portfolio.type != Enums.PortfolioType.TOTAL)
                portfolios[portfolio.name
                    ?: ""] = portfolio.assets.map {
                    it.data.companyCurrencyPrice(Settings.getUserCurrency()) * it.count
                }.sum()
    }

    /**
     * Sums price times count per market label for the current portfolio; the first asset of a
     * market creates the entry and later ones add to it.
     */
    private fun setExchanges() {
        exchanges.clear()

        for (item in markets) {
            val exchangeList = DataCache.currentPortfolio.assets.filter { it.data.market == item }
            if (exchangeList.isNotEmpty())
                exchangeList.forEach { portfolioItem ->
                    if (exchanges.containsKey(Formatter.marketName(item)))
                        exchanges[Formatter.marketName(item)] =
                            exchanges[Formatter.marketName(item)]?.plus(
                                portfolioItem.data.companyCurrencyPrice(Settings.getUserCurrency()) * portfolioItem.count
                            )
                    else
                        exchanges[Formatter.marketName(item)] =
                            portfolioItem.data.companyCurrencyPrice(Settings.getUserCurrency()) * portfolioItem.count
                }

        }
    }

    private fun setAssets() {
        assets.clear()

        // Both helpers value one asset as its price in the user's currency times its count; the
        // first one adds that value to a running sum.
        fun Double.ccToUserCC(item: Asset) = this + (item.data.companyCurrencyPrice(Settings.getUserCurrency()) * item.count)
        fun ccCompanyToUserCC(item: Asset) = item.data.companyCurrencyPrice(Settings.getUserCurrency()) * item.count

        // There is one entry per AssetType label. Types with no holdings are left out.
        for (item in AssetType.values()) {
            val assetsForCategory = DataCache.currentPortfolio.assets.filter { portfolioItem ->
                portfolioItem.data.type == item
            }
            if (assetsForCategory.isNotEmpty())
                for (element in assetsForCategory) {
                    if (assets.containsKey(Formatter.assetTypeToString(item)))
                        assets[Formatter.assetTypeToString(item)] = assets[Formatter.assetTypeToString(item)]?.ccToUserCC(element)
                    else
                        assets[Formatter.assetTypeToString(item)] = ccCompanyToUserCC(element)
                }
        }
    }

    /**
     * An asset is kept only when the first asset with its companyId has a non-null type, because a
     * null type prints as "null". Each kept id gets a new random color that differs from every
     * color already in companyColors, so colors change on each reload.
     */
    private fun setCompanies() {
        companies.clear()

        for (item in DataCache.currentPortfolio.assets)
            if (DataCache.currentPortfolio.assets.firstOrNull { it.companyId == item.companyId }?.data?.type.toString() != "null") {
                companies[item.companyId.toString()] =
                    item.data.companyCurrencyPrice(Settings.getUserCurrency()) * item.count
                var color = getRandomColor()
                while (companyColors.values.contains(color))
                    color = getRandomColor()
                companyColors[item.companyId.toString()] = color
            }
    }

    /**
     * Assets without sector data are summed under the localized "other" label.
     */
    private fun setSectors() { // Sectors - data from assets (not portfolios)
        sectors.clear()
        for (item in DataCache.currentPortfolio.assets) {
            val sector = item.data.sectorData?.name ?: this.getString(R.string.other)
            if (sectors.containsKey(sector))
                sectors[sector] =
                    sectors[sector]?.plus(
                        item.data.companyCurrencyPrice(Settings.getUserCurrency()) * item.count
                    )
            else
                sectors[sector] =
                    item.data.companyCurrencyPrice(Settings.getUserCurrency()) * item.count
        }
    }

    private fun setDividends() {
        dividends.clear()
        amounts.clear()
        // Dividends are taken from startDate onward; endDate is not passed here.
        dividends = DataCache.getAllDividendsAsList(startDate)

        // Adds companyAmount to the running sum, or stays null when the sum is null.
        fun Double?.sum(dividend: Dividend) = this?.plus(dividend.companyAmount)

        for (dividend in dividends) {
            val companyById = DataCache.getAssetById(dividend.companyId)

            if (amounts.containsKey(dividend.companyId.toString()))
                amounts[dividend.companyId.toString()] =
                    amounts[dividend.companyId.toString()]?.sum(dividend)
            else
                amounts[dividend.companyId.toString()] = dividend.companyAmount

            // The value was just written and is not null, so the early return, which would also
            // skip setting total, needs a null stored sum.
            val amount = amounts[dividend.companyId.toString()] ?: return
            if (companyById != null && companyById.isTax) {
                companyById.getPercentTax()
                continue
            }
            amounts[dividend.companyId.toString()] = amount
        }
        total = Formatter.getTotalForDividends(dividends)
    }

    /**
     * Always fully opaque. Each call makes a new Random.
     */
    private fun getRandomColor(): Int {
        val rnd = Random()
        return Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256))
    }

    /**
     * Anything that matches no other title, the portfolios tab included, draws the portfolios map.
     */
    private fun updateChart() {

        chart.clear()
        this.chart.setData(
            when {
                currentTypeData == getString(R.string.tabs_assets) -> generatePieData(assets)
                currentTypeData == getString(R.string.tabs_dividends_coupons) -> generatePieData(
                    amounts
                )
                currentTypeData == getString(R.string.tabs_companies) -> generatePieData(companies)
                currentTypeData == getString(R.string.tabs_exchanges) -> generatePieData(exchanges)
                currentTypeData == getString(R.string.added_asset_payouts) -> generatePieData(
                    payouts
                )
                currentTypeData == getString(R.string.sectors_title) -> generatePieData(sectors)
                else -> generatePieData(portfolios)
            }
        )

        // getTotal picks the centre figure for the tab: total for dividends and payouts, otherwise
        // a sum of holdings.
        chart.centerText = Formatter.amount(getTotal(currentTypeData))
        chart.centerTextSize = 18f

        chart.legend.isEnabled = false
        chart.isRotationEnabled = false
        // The hole takes 94 percent of the radius, which leaves a thin ring.
        chart.holeRadius = 94f
        chart.legend.isEnabled = false
        chart.description.isEnabled = false
        chart.setDrawMarkers(false)
        chart.setDrawEntryLabels(false)
        chart.setHoleColor(colorWhite)
        chart.isClickable = false
        // data is not null here because setData ran just above.
        chart.data.setDrawValues(false)
    }

    /**
     * Entries follow the map's insertion order, and colors is matched to them by index. Each
     * branch must add exactly one color per key, in the same key order. A null value becomes a
     * zero slice. This also pushes the list rows to the adapter as a side effect.
     */
    private fun generatePieData(data: MutableMap<String, Double?>): PieData {
        val entries = arrayListOf<PieEntry>()
        val colors = arrayListOf<Int>()
        val analyticData = arrayListOf<DashboardItem>()
        for (item in data.keys)
            entries.add(PieEntry((data[item])?.toFloat() ?: 0.toFloat(), item))

        when {
            // Known exchange names get fixed colors, and any other name reuses the LSE color, so
            // colors can repeat in this view.
            currentTypeData == getString(R.string.tabs_exchanges) -> {
                for (item in data.keys) {
                    val curColor = when (item) {
                        getString(R.string.moex) -> resources.getColor(R.color.moex)
                        getString(R.string.nasdaq) -> resources.getColor(R.color.nasdaq)
                        getString(R.string.frankfurt) -> resources.getColor(R.color.frankfurt)
                        getString(R.string.lse) -> resources.getColor(R.color.lse)
                        else -> resources.getColor(R.color.lse)
                    }
                    colors.add(curColor)
                    analyticData.add(
                        DashboardItem(
                            item,
                            getAmount(data[item] ?: 0.0, item, currentTypeData),
                            data[item] ?: 0.0,
                            curColor
                        )
                    )
                }
            }
            // Portfolios get random colors, drawn again until each one differs from the colors
            // already used in this chart.
            currentTypeData == getString(R.string.tabs_portfolios) -> {
                for (item in data.keys) {
                    var elementColor = getRandomColor()
                    while (colors.contains(elementColor))
                        elementColor = getRandomColor()
                    colors.add(elementColor)
                    analyticData.add(
                        DashboardItem(
                            item,
                            getAmount(data[item] ?: 0.0, item, currentTypeData),
                            data[item] ?: 0.0,
                            elementColor
                        )
                    )
                }
            }
            // A company keeps its color from companyColors unless another slice in this chart
            // already uses it. The row amount text comes from getAmount's dividend branch.
            currentTypeData == getString(R.string.tabs_dividends_coupons) -> {
                for (item in data.keys) {
                    var curColor = companyColors[item] ?: getRandomColor()
                    while (colors.contains(curColor))
                        curColor = getRandomColor()
                    colors.add(curColor)
                    analyticData.add(
                        DashboardItem(
                            Formatter.company(item), getAmount(data[item] ?: 0.0, item, currentTypeData),
                            data[item] ?: 0.0, curColor
                        )
                    )
                }
            }
            else -> {
                // Used for the assets, companies, sectors and payouts maps; the row also carries a
                // company lookup by key.
                for (item in data.keys) {
                    var curColor = companyColors[item] ?: getRandomColor()
                    while (colors.contains(curColor))
                        curColor = getRandomColor()
                    colors.add(curColor)
                    analyticData.add(
                        DashboardItem(
                            Formatter.company(item), getAmount(data[item] ?: 0.0, item, currentTypeData),
                            data[item] ?: 0.0, curColor, DataCache.getCompanyById(item)
                        )
                    )
                }
            }
        }

        // This label is not shown, because updateChart turns the legend off.
        val dataSet = PieDataSet(entries, "Quarterly Revenues 2015")

        dataSet.setColors(colors)
        dataSet.valueLineWidth = 50f
        dataSet.formLineWidth = 100f
        dataSet.sliceSpace = 4f
        // Only the list is sorted by percent, largest first; the slices keep map order.
        if (analyticData.size > 1)
            analyticData.sortByDescending { it.percent }
        analyticAdapter.setData(analyticData, this.total, currentTypeData)

        return PieData(dataSet)
    }

    /**
     * For dividends, id must parse as an int, and the row is empty if the asset is not cached.
     * With taxes on in Settings, 200 at 13% shows as +174, with "(-13%)" added only when the
     * asset's isTax is set. A zero amount is formatted with 0 and without the plus sign. Other
     * tabs format through the company found for the key, or give an empty string.
     */
    private fun getAmount(amount: Double, id: String, typeData: String): String {
        return when {
            typeData == getString(R.string.tabs_dividends_coupons) -> {
                val company = DataCache.getAssetById(id.toInt()) ?: return ""
                val taxedAmount = if (Settings.isTaxes()) amount - amount / 100 * company.getPercentTax() else amount
                if (amount == 0.0)
                    Formatter.amount(taxedAmount, 0)
                else
                    "+" + Formatter.amount(taxedAmount) + if (company.isTax) " (-" + company.getPercentTax() + "%)" else ""
            }
            else -> DataCache.getCompanyById(id)?.let { Formatter.amount(amount, it) } ?: ""
        }
    }

    /**
     * The portfolios branch throws on any null value. The assets, sectors, exchanges and companies
     * tabs all show the same figure: the whole current portfolio's value in the user's currency.
     */
    private fun getTotal(typeData: String): Double {
        return if (typeData == getString(R.string.tabs_dividends_coupons))
            total
        else if (typeData == getString(R.string.added_asset_payouts))
            total
        else if (typeData == getString(R.string.tabs_portfolios))
            portfolios.values.sumByDouble { it ?: throw NullPointerException() }
        else
            DataCache.currentPortfolio.assets.map {
                it.data.companyCurrencyPrice(
                    Settings.getUserCurrency()
                ) * it.count
            }.sum()
    }

    // The company lookups in the form this screen uses: keys are company ids as text, and any
    // other key (a sector, type or portfolio name) finds no company.
    private fun Formatter.company(companyId: String): String = companyId.toIntOrNull()?.let { company(it) } ?: ""
    private fun DataCache.getCompanyById(companyId: String): Company? = companyId.toIntOrNull()?.let { getCompanyById(it) }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("old_position", oldPosition)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Settings.choosePortfolio = oldPosition
    }
}
