/*
 * Holds the app's in-memory state as one shared object: the signed-in profile with its portfolios,
 * tags and subscriptions, plus cached dividends per portfolio and per asset, sectors, news and
 * bitmaps. It also wraps the backend calls that read or change that state. Most network methods
 * build a request on SelneVioApp.instance.api, enqueue it with a dedicated callback object and
 * pass along the caller's onComplete and onError lambdas, so results arrive only asynchronously
 * through those callbacks. Local lookups go through getAllPortfolios, which can re-sort the shared
 * portfolio list in place. The current portfolio is whichever entry sits at index
 * Settings.choosePortfolio in that list.
 */
package com.selnevio.app.data

import android.graphics.Bitmap
import com.selnevio.app.SelneVioApp
import com.selnevio.app.extensions.enqueue
import com.selnevio.app.extensions.getCurrency
import com.selnevio.app.fragments.AssetFilterType
import com.selnevio.app.fragments.ExchangeFilterType
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions
import java.text.SimpleDateFormat
import java.util.Calendar

object DataCache {

    /**
     * Dividend results per portfolio; getDividendsData picks an entry by matching both its id and
     * its startDate.
     */
    val dividendsData = arrayListOf<DividendsData>()
    /**
     * Dividend results per asset, looked up by asset id only, with no date in the match.
     */
    val dividendsDataForAssets = arrayListOf<DividendsData>()
    var news = mutableMapOf<Int, News>()
    val purchases = arrayListOf<PurchaseInfo>()
    /**
     * Bitmaps keyed by a String; setColors starts one bitmap request per asset of the current
     * portfolio.
     */
    val colors = mutableMapOf<String, Bitmap>()
    var sectors = arrayListOf<SectorData>()
    /**
     * These literal values are replaced at first access, because the init block at the end of the
     * object runs after the property initializers.
     */
    var startDate: Long = 1577836800000
    var endDate   : Long = 1609459200000
    var TAP_TAG = "tapToView"
    /**
     * Starts empty and can be swapped wholesale, as updateAssetSettings does, so keep no
     * long-lived reference to an old profile or its lists.
     */
    var profile = Profile(arrayListOf(), User("", false), arrayListOf())
    var isFirstStart = true

    /**
     * When profile.tags is null the fallback is a fresh list that is not stored, so anything added
     * to it is lost.
     */
    fun getAllTags(): ArrayList<Tag>{
        return profile.tags ?: arrayListOf()
    }

    fun getSectors(
        onComplete:(ArrayList<SectorData>) -> Unit,
        onError: () -> Unit
    ){
        // Sectors are fetched only while the cache is empty; on a cache hit onComplete runs at
        // once on the caller's thread, with no request made.
        if(sectors.isEmpty()) {
            SelneVioApp.instance.api.getSectors()
                .enqueue(
                    GetSectorsCallback(
                        onError,
                        onComplete
                    )
                )
        }else{
            onComplete.invoke(sectors)
        }
    }

    fun addPortfolio(portfolio: Portfolio){
        profile.portfolios.add(portfolio)
    }

    /**
     * Adds up, across all non-total portfolios, the count of the first asset with this companyId
     * that carries the tag. For example, tagged holdings of 3 and 2 in two portfolios give 5.0; an
     * untagged holding adds nothing.
     */
    fun getCountAssetForTag(tagId: Int, companyId: Int): Double{
        var count = 0.0
        for(portfolio in DataCache.getAllPortfolios()){
            // Total portfolios are skipped, so their assets are not counted a second time.
            if(portfolio.isTotal)continue
            val portfolioItem = portfolio.assets.firstOrNull { it.companyId == companyId }
            val tag = portfolioItem?.settings?.tags?.firstOrNull { it.id == tagId }
            if(portfolioItem != null
                && tag != null){
                count += portfolioItem.count
            }
        }
        return count
    }

    enum class PortfolioType{ TOTAL,COMMON }
    enum class PremiumState{ ACTIVE, SUSPENDED }
    enum class PushState{ DISABLED, ENABLED }
    enum class TypeSubscription{ SUBSCRIPTION, PRODUCT }
    enum class HistoryType{ SELL, BUY }

    fun getDividendsForChartAsList(
        time: Long
    ): ArrayList<Dividend> {
        // Yearly entries take priority: month entries are kept only for companies that have no
        // yearly entry.
        val years = getYearDividendsAsList(time)
        val months = getMonthsDividendsAsList(time)
        // For example, if the yearly list has company 1 and the months hold companies 1 and 2, the
        // result is the yearly entries plus the month entries of company 2.
        val s = months.filter { m -> years.none { it.companyId == m.companyId } }
        return (years + s) as ArrayList<Dividend>
    }


    /**
     * Unlike getDividendsForChartAsList, no de-duplication is done, so a company can appear in
     * both the yearly and the monthly part.
     */
    fun getAllDividendsAsList(time: Long): ArrayList<Dividend> {
        val years = getYearDividendsAsList(time)
        val months = getMonthsDividendsAsList(time)
        return (years + months) as ArrayList<Dividend>
    }

    fun getMonthsDividendsAsList(time: Long): List<Dividend>{
        val portfolioDividends =
            getDividendsData(getCurrentPortfolioId(), time)
        // Every key except 13 is treated as a monthly bucket, and the buckets are flattened into
        // one list in map iteration order.
        return portfolioDividends.filter { it.key != 13 }.values.flatten()
    }

    fun getYearDividendsAsList(time: Long): List<Dividend>{
        val portfolioDividends =
            getDividendsData(getCurrentPortfolioId(), time)
        // Key 13 holds the yearly dividends
        return portfolioDividends[13] ?: emptyList()
    }


    fun getSubscriptionsType(): ArrayList<Subscription>{
        return profile.subscriptions ?: arrayListOf()
    }

    /**
     * For premium users the shared profile.portfolios list is sorted in place on every call, so
     * index-based lookups (choosePortfolio, getPortfolioPositionById) refer to the sorted order.
     */
    fun getAllPortfolios(): List<Portfolio>{
        if(Settings.isPremiumPurchased) {
            val portfolios = profile.portfolios
            if(portfolios.size > 1)
                portfolios.sortWith(AllPortfoliosComparator())
        }
        return profile.portfolios
    }

    fun getPortfolioById(
        id: Int
    ): Portfolio {
        // An unknown id yields Portfolio.emptyPortfolio rather than null, so callers must not
        // treat a missing portfolio as an error.
        return getAllPortfolios().firstOrNull { it.id == id } ?: Portfolio.emptyPortfolio
    }

    fun getSizePortfolios(): Int{
        return getAllPortfolios().size
    }

    fun isMergePortfolios(): Boolean {
        // True as soon as any portfolio is not the default one.
        return getAllPortfolios().any { !it.isDefault }
    }

    fun getCurrentPortfolio(): Portfolio{
        // An out-of-range choosePortfolio index falls back to the empty portfolio instead of
        // throwing.
        return getAllPortfolios().getOrNull(Settings.choosePortfolio) ?: Portfolio.emptyPortfolio
    }

    fun getAllDates(){
        val list = arrayListOf<Triple<Company, Float, String?>>()
        for(asset in getCurrentPortfolio().assets){

        }
    }

    /**
     * Assets with a count of 0 or less are hidden unless Settings.isShowZeroAssets is on.
     */
    fun getCurrentPortfolioAsList(): List<PortfolioItem>
        = if(Settings.isShowZeroAssets){
            getCurrentPortfolio().assets
        }else{
            getCurrentPortfolio().assets.filter { it.count > 0 }
        }


    fun getCurrentPortfolioId(): Int{
        // Gives -1 when the chosen index is out of range; updatePortfolio and addAssetsToPortfolio
        // return early on -1 without calling either callback.
        return getAllPortfolios().getOrNull(Settings.choosePortfolio)?.id ?: -1
    }

    fun getDividendsData(
        portfolioId: Int,
        time: Long
    ): Map<Int, List<Dividend>> {
        // The time must equal the stored startDate exactly; any other value misses and yields an
        // empty map.
        val portfolio = dividendsData.firstOrNull { it.id == portfolioId && it.startDate == time }
        return portfolio?.dividends ?: mutableMapOf()
    }

    fun getDividendsDataForAsset(
        assetId: Int
    ): Map<Int, List<Dividend>> {
        val asset = dividendsDataForAssets.firstOrNull { it.id == assetId }
        return asset?.dividends ?: mutableMapOf()
    }

    fun getDividendsDataForAssetInList(
        assetId: Int
    ): List<Dividend> {
        val arrayList = arrayListOf<Dividend>()
        val asset = dividendsDataForAssets.firstOrNull { it.id == assetId }
        // Flattens every key's list, the yearly key included, into one list.
        asset?.dividends?.values?.forEach { arrayList.addAll(it) }
        return arrayList
    }


    fun getCurrentCompaniesList(): List<Company>{
        val list = getCurrentPortfolio().assets
        // sortedWith is stable, so the second sort (by dividends) decides the order, and the
        // earlier name sort only breaks ties.
        return list.map { it.data }.sortedWith(CurrentCompaniesByNameComparator())
            .sortedWith(CurrentCompaniesByDividendsComparator())
    }

    fun getAllCompaniesList(): List<Company>{
        // Companies come from all non-total portfolios, so a company held in two portfolios
        // appears twice.
        val list = getAllPortfolios()
            .filter { !it.isTotal }
            .flatMap { it.assets }
        return list.map { it.data }.sortedWith(AllCompaniesByNameComparator())
            .sortedWith(AllCompaniesByDividendsComparator())
    }

    fun getCompanyCountById(
        id: Int
    ): Float{
            // Returns 0 when the current portfolio does not hold the company.
            return getCurrentPortfolio().assets.find { it.companyId == id }?.count ?: 0f
    }

    fun getCompanyById(
        id: Int
    ): Company?{
            // Builds and sorts the full company list on every call and returns the first match.
            return getAllCompaniesList().find { it.id == id }
    }

    fun getPortfolioPositionById(portfolioId: Int? = getCurrentPortfolioId()): Int
        = getAllPortfolios().indexOf(getPortfolioById(portfolioId ?: getCurrentPortfolioId()))

    fun getPortfolioItemById(
        id: Int
    ): PortfolioItem?{
        return (getCurrentPortfolio().assets).find { it.companyId == id }
    }

    enum class SortPortfolioType{ NAME, PRICE, SUM, YIELD, DATE}
    enum class SortCompaniesType{ NAME, RATING, YIELD, PRICE, MAT_DATE, POPULARITY }
    enum class OrderType{ ASC, DESC }

    fun requestNews(
        offset: Int = 0,
        portfolioId: Int?,
        onComplete:(ArrayList<News>) -> Unit,
        onError: () -> Unit
    ){
        // News is requested in pages of 50, starting at offset.
        SelneVioApp.instance.api.getNews(offset, 50, portfolioId)
            .enqueue(
                RequestNewsCallback(
                    onError,
                    onComplete
                )
            )
    }

    fun googleAuth(
        token: String,
        type: String,
        onComplete: () -> Unit,
        onError: () -> Unit
    ){
        // The token is wrapped in Auth(Credentials(...)) and sent with the type string to the
        // login endpoint.
        SelneVioApp.instance.api
            .logIn(
                Auth(
                    Credentials(token)
                ),
                type
            )
            .enqueue(
                GoogleAuthCallback(
                    onError,
                    onComplete
                )
            )
    }

    fun logOut(
        onComplete: () -> Unit,
        onError: () -> Unit
    ){
        // Sends the stored Settings.token, so it must still be set when logout runs.
        SelneVioApp.instance.api
            .logOut(
                Auth(
                    Credentials(Settings.token)
                )
            )
            .enqueue(
                LogOutCallback(onError, onComplete)
            )
    }

    fun requestProfile(
        onComplete: () -> Unit,
        onError: () -> Unit
    ){
        SelneVioApp.instance.api
            .getProfile()
            .enqueue(
                RequestProfileCallback(onError, onComplete)
            )
    }

    fun updateItemFromChart(
        portfolioId: Int,
        startDate: Long,
        endDate: Long,
        chartItem: ChartItem,
        onComplete: () -> Unit,
        onError: () -> Unit
    ){
        // The callback receives startDate and portfolioId, which identify the dividendsData entry
        // the changed period belongs to.
        SelneVioApp.instance.api
            .changeChartItem(
                portfolioId,
                startDate,
                endDate,
                chartItem
            )
            .enqueue(
                UpdateItemFromChartCallback(onError, startDate, portfolioId, onComplete)
            )
    }

    fun setDivInfoToDividend(
        choosePortfolio: Int,
        dividend: Dividend,
        startDate: Long,
        endDate: Long,
        onComplete: () -> Unit
    ){
        SelneVioApp.instance.api
            .setDivInfo(
                EditDiv(
                    id = dividend.companyId,
                    pickerDate = dividend.date.toEpochMilli(),
                    note = dividend.note,
                    payed = dividend.isPaid
                ),
                choosePortfolio,
                startDate,
                endDate
            ).enqueue(
                SetDivInfoToDividendCallback(
                    choosePortfolio,
                    startDate,
                    onComplete
                )
            )
    }

    fun requestChart(
        choosePortfolio: Int,
        startDate: Long,
        endDate: Long,
        onComplete: () -> Unit
    ){
        SelneVioApp.instance.api
            .getChart(
                choosePortfolio,
                startDate,
                endDate
            ).enqueue(
                RequestChartCallback(
                    choosePortfolio,
                    startDate,
                    onComplete
                )
            )
    }

    fun addItem(
        item: Company,
        price: Double?,
        count: Float,
        portfolioId: Int,
        currency: String?,
        isAdd: Boolean,
        timestamp: Long?,
        note: String?,
        onComplete: (currentPortfolio: CurrentPortfolio) ->  Unit
    ) {
        SelneVioApp.instance.api
            .addItem(
                portfolioId,
                Item(
                    companyId = item.id,
                    price = price,
                    count = count,
                    currency = currency,
                    isAdd = isAdd && getAllPortfolios()
                        .firstOrNull { it.id == portfolioId }
                        ?.item(item.id) != null,
                    date = timestamp,
                    note = note
                )
            )
            .enqueue(
                AddItemCallback(
                    onComplete
                )
            )
    }

    fun addCustomItem(
        portfolioId: Int,
        customItem: CustomItem,
        onComplete: (portfolioItem: PortfolioItem) -> Unit
    ){
        SelneVioApp.instance.api
            .addCustomItem(customItem, portfolioId)
            .enqueue(
                AddCustomItemCallback(
                    portfolioId,
                    customItem,
                    onComplete
                )
            )
    }

    suspend fun updateAssetSettings(
        portfolioId: Int,
        assetId: Int,
        assetSettings: AssetSettings
    ){
        try{
            // The response replaces the whole profile; a null response keeps the old one.
            profile = SelneVioApp.instance.api
                .setSettingsForAsset(
                    assetSettings,
                    portfolioId,
                    assetId
                )
            ?: return
        } catch (e: Exception) {}
    }

    fun updateCustomAsset(
        itemId: Int,
        portfolioId: Int,
        customItem: CustomItem,
        onComplete: (portfolioItem: PortfolioItem) -> Unit
    ){
        SelneVioApp.instance.api
            .updateCustomItem(itemId, customItem, portfolioId)
            .enqueue(
                UpdateCustomAssetCallback(
                    itemId,
                    onComplete
                )
            )
    }

    fun removeCustomItem(
        itemId: Int,
        onComplete: () -> Unit
    ){
        SelneVioApp.instance.api
            .removeCustomItem(itemId)
            .enqueue(
                RemoveCustomItemCallback(
                    onComplete
                )
            )
    }

    /**
     * Works on a copy whose price maps are new mutable copies, so the passed company's maps are
     * not changed.
     */
    fun setCustomPrice(currentCompany: Company, price: Double, txt: String = ""): Company {
        val company =
            currentCompany.copy(
                prices = currentCompany.prices.toMutableMap(),
                userPrices = currentCompany.userPrices.toMutableMap()
            )
        // The price is stored under the company's currency for EUR, GBP and RUB; any other
        // currency, for example CHF, is stored under USD.
        when(currentCompany.getCurrency()){
            "EUR" -> company.userPrices["EUR"] = price
            "GBP" -> company.userPrices["GBP"] = price
            "RUB" -> company.userPrices["RUB"] = price
            else -> company.userPrices["USD"] = price
        }
        return company
    }

    /**
     * Removes the asset locally first, then pushes the whole current portfolio to the server with
     * no-op callbacks, so a failed push is not reported.
     */
    private fun removePortfolioItem(companyId: Int, isResetPortfolio: Boolean){
        getCurrentPortfolio().assets.remove(getPortfolioItemById(companyId))
        getCurrentPortfolio().apply {
            updatePortfolio(
                id,
                this,
                {},
                {}
            )
        }
        // In a normal removal the id is also dropped from the saved remove list; during a reset
        // that list is cleared by resetPortfolio afterwards.
        if(!isResetPortfolio
            && Settings.removeList?.contains(companyId.toString()) == true) {
            Settings.removeFromRemoveList(companyId.toString())
        }
        // Once five or fewer companies remain, the remove list is cleared.
        if(getCurrentCompaniesList().size <= 5)
            Settings.clearRemoveList()
    }


    /**
     * First removes every id saved in Settings.removeList, then removes assets from the front
     * until at most five companies remain; each removal also triggers a server update.
     */
    fun resetPortfolio(){
        Settings.removeList?.forEach {
            removePortfolioItem(it.toInt(), true)
        }
        Settings.clearRemoveList()
        // Each pass removes the first asset, so the count drops by one per pass. For example,
        // eight assets lead to three removals.
        while (getCurrentCompaniesList().size > 5){
            removePortfolioItem(getCurrentPortfolio().assets.first())
        }
    }

    private fun removePortfolioItem(item: PortfolioItem){
        removePortfolioItem(item.companyId, false)
    }

    fun removePortfolioItem(companyId: Int){
        removePortfolioItem(companyId, false)
    }

    fun getDivForAsset(
        yearly: Yearly,
        onComplete: () -> Unit
    ){
        SelneVioApp.instance.api
            .getDivForAsset(yearly)
            .enqueue(
                GetDivForAssetCallback(
                    yearly,
                    onComplete
                )
            )
    }

    fun checkPromo(
        promo: String,
        onComplete: () -> Unit,
        onError: () -> Unit
    ){
        SelneVioApp.instance.api
           .checkPromo(promo)
           .enqueue(
               CheckPromoCallback(
                   onError,
                   onComplete
               )
           )
   }

    fun updatePortfolio(
        portfolioId: Int,
        portfolio: Portfolio,
        onComplete: () -> Unit,
        onError: () -> Unit
    ){
        // -1 is the id from getCurrentPortfolioId when no portfolio is chosen, and the call is
        // skipped silently.
        if(portfolioId == -1) return
        SelneVioApp.instance.api
            .updatePortfolio(
                portfolioId,
                portfolio
            ).enqueue(
                UpdatePortfolioCallback(
                    onError,
                    onComplete
                )
            )
    }

    fun addAssetsToPortfolio(
        portfolioId: Int,
        portfolio: Portfolio,
        onComplete: () -> Unit,
        onError: () -> Unit
    ){
        if(portfolioId == -1) return
        SelneVioApp.instance.api
            .addAssetsToPortfolio(
                portfolioId,
                portfolio
            ).enqueue(
                AddAssetsToPortfolioCallback(
                    onError,
                    onComplete
                )
            )
    }

    fun removePortfolio(
        portfolioId: Int,
        onComplete: () -> Unit,
        onError: () -> Unit
    ){
        SelneVioApp.instance.api
            .removePortfolio(profile.portfolios.firstOrNull { it.id == portfolioId }?.id ?: 0)
            .enqueue(
                RemovePortfolioCallback(
                    onError,
                    onComplete
                )
            )
    }

    fun createPortfolio(
        portfolioName: String,
        assets: ArrayList<PortfolioItem> = arrayListOf(),
        onComplete: () -> Unit,
        onError: () -> Unit
    ){
        // A new portfolio is sent with id 0, no picture and a COMMON type. It takes currency and
        // tax settings from the global Settings, is shown in the total, and has subscription state
        // SUSPENDED.
        SelneVioApp.instance.api
            .createPortfolio(
                Portfolio(
                    assets = assets,
                    id = 0,
                    isTotal = false,
                    name = portfolioName,
                    picture = "",
                    settings = com.selnevio.app.data.Settings(
                        currency = Settings.getCurrency(),
                        taxes = Settings.getPercentTaxes(),
                        isTaxes = Settings.isTaxes(),
                        showInTotal = true
                    ),
                    typePortfolio = DataCache.PortfolioType.COMMON,
                    typeSubscribe = DataCache.PremiumState.SUSPENDED
                )
            )
            .enqueue(
                CreatePortfolioCallback(
                    onError,
                    onComplete
                )
            )
    }

    fun createDefaultPortfolio(
        onComplete: () -> Unit,
        onError: () -> Unit
    ){
        // Calls the same endpoint without a body, so the server builds the default portfolio.
        SelneVioApp.instance.api
            .createPortfolio()
            .enqueue(
                CreateDefaultPortfolioCallback(
                    onError,
                    onComplete
                )
            )
    }

    fun getRefPortfolio(
        refCode: String,
        onComplete: (portfolio: Portfolio) -> Unit,
        onError: () -> Unit
    ){
        SelneVioApp.instance.api
            .getPortfolio(refCode)
            .enqueue(
                GetRefPortfolioCallback(
                    onError,
                    onComplete
                )
            )
    }

    fun createRefPortfolio(
        refCode: String,
        onComplete: () -> Unit,
        onError: () -> Unit
    ){
        SelneVioApp.instance.api
            .createRefPortfolio(refCode, Settings.sid)
            .enqueue(
                CreateRefPortfolioCallback(
                    onError,
                    onComplete
                )
            )
    }

    fun editPortfolioName(
        portfolioId: Int,
        newName: String,
        onComplete: () -> Unit
    ) {
        // The name is changed locally before the server call, so it stays changed even if the
        // update fails; errors are ignored.
        getAllPortfolios().find { it.id == portfolioId }?.let {
            it.name = newName
        }
        // If no portfolio has this id, nothing is sent and onComplete is never called.
        getAllPortfolios().find { it.id == portfolioId }?.let {
            updatePortfolio(
                it.id,
                it,
                {
                    onComplete.invoke()
                },
                {}
            )
        }
    }

    fun updatePortfolioSettings(
        currency: String,
        taxes: Int,
        isTaxes: Boolean,
        showInTotal: Boolean,
        portfolioId: Int = getCurrentPortfolioId(),
        onComplete: () -> Unit,
        onError: () -> Unit
    ){
        updateSettings(
            currency = currency,
            taxes = taxes,
            isTaxes = isTaxes,
            portfolioId = portfolioId,
            showInTotal = showInTotal,
            onComplete = {
                onComplete.invoke()
            },
            onError = {
                onError.invoke()
            }
        )
    }

    /**
     * Every settings change goes through this single endpoint with a full settings object, so
     * callers must supply current values for any fields they do not change.
     */
    private fun updateSettings(
        currency: String,
        taxes: Int,
        isTaxes: Boolean,
        portfolioId: Int,
        showInTotal: Boolean?,
        onComplete: () -> Unit,
        onError: () -> Unit
    ){
        SelneVioApp.instance.api
            .setPortfolioCurrency(
                portfolioId,
                com.selnevio.app.data.Settings(
                    currency = currency,
                    taxes = taxes,
                    isTaxes = isTaxes,
                    showInTotal = showInTotal
                )
            )
            .enqueue(
                UpdateSettingsCallback(
                    onError,
                    onComplete
                )
            )
    }

    fun updatePortfolioTaxes(
        taxes: Int,
        isTaxes: Boolean,
        portfolioId: Int = getCurrentPortfolioId(),
        onComplete: () -> Unit,
        onError: () -> Unit
    ){
        // Keeps the stored currency, or sends an empty string if none is stored, and passes
        // showInTotal as null.
        updateSettings(
            currency = Settings.getCurrency(portfolioId) ?: "",
            taxes = taxes,
            isTaxes = isTaxes,
            portfolioId = portfolioId,
            showInTotal = null,
            onComplete = {
                onComplete()
            },
            onError = {
                onError()
            }
        )
    }

    fun updatePortfolioCurrency(
        currency: String,
        portfolioId: Int = getCurrentPortfolioId(),
        onComplete: () -> Unit,
        onError: () -> Unit
    ){
        // Keeps the stored tax percentage and tax flag for this portfolio and passes showInTotal
        // as null.
        updateSettings(
            currency = currency,
            taxes = Settings.getPercentTaxes(portfolioId),
            isTaxes = Settings.isTaxes(portfolioId),
            portfolioId = portfolioId,
            showInTotal = null,
            onComplete = {
                onComplete.invoke()
            },
            onError = {
                onError.invoke()
            }
        )
    }


    fun setColors() {
        // One bitmap request per asset of the current portfolio, keyed by the asset's isin.
        getCurrentPortfolio().assets.forEach {
            ShareActions.getBitmap(it.data.isin, SetColorsCallback())
        }
    }

    fun clearDividendsData(){
        // Clears only the per-portfolio dividends; dividendsDataForAssets is kept.
        dividendsData.clear()
    }

    fun setDefaultScreeners(){
        // Replaces any saved screener list with these four fixed asset and exchange pairs.
        val list = arrayListOf<Screener>()
        list.add(Screener(AssetFilterType.STOCK, ExchangeFilterType.DE))
        list.add(Screener(AssetFilterType.BOND, ExchangeFilterType.RU))
        list.add(Screener(AssetFilterType.ETF, ExchangeFilterType.WW))
        list.add(Screener(AssetFilterType.CURRENCY, ExchangeFilterType.CURRENCY))
        Settings.screenersList = list
    }

    fun sendPurchases(
        purchases: PurchasesInfo,
        onComplete: () -> Unit,
        onError: () -> Unit
    ){
        SelneVioApp.instance.api.setSubscription(
            purchases
        )
            .enqueue(
                SendPurchasesCallback(
                    onError,
                    onComplete
                )
            )
    }

    // The date range defaults to the current calendar year
    init {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // SimpleDateFormat parses in the default time zone, so for year Y the range runs from
        // local midnight on 01/01/Y to local midnight on 01/01/Y+1.
        startDate = SimpleDateFormat("dd/MM/yyyy").parse("01/01/${currentYear}").time
        endDate = SimpleDateFormat("dd/MM/yyyy").parse("01/01/${currentYear+1}").time
    }
}
