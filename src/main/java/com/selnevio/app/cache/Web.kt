/*
 * Wraps the calls on Api and writes each result into the shared caches DataCache, CacheProfile and
 * Settings, so screens read the latest server state from those objects. The three dividend
 * requests turn the server response into a LinkedHashMap keyed by month index plus an extra key
 * holding the yearly list, then replace the matching DividendsData entry and republish the list to
 * CacheProfile. Asset removal edits the local cache first and then sends the server request in a
 * separate coroutine whose failures go to handler. Most suspend functions let Api exceptions reach
 * their caller.
 */
package com.selnevio.app.cache

import com.selnevio.app.SelneVioApp
import com.selnevio.app.data.Asset
import com.selnevio.app.data.AssetSettings
import com.selnevio.app.data.Auth
import com.selnevio.app.data.ChartItem
import com.selnevio.app.data.Company
import com.selnevio.app.data.Credentials
import com.selnevio.app.data.CurrentPortfolio
import com.selnevio.app.data.CustomItem
import com.selnevio.app.data.CustomPayBody
import com.selnevio.app.data.Dividend
import com.selnevio.app.data.DividendsData
import com.selnevio.app.data.EditDiv
import com.selnevio.app.data.History
import com.selnevio.app.data.Item
import com.selnevio.app.data.MessageBody
import com.selnevio.app.data.MessageResponse
import com.selnevio.app.data.News
import com.selnevio.app.data.Portfolio
import com.selnevio.app.data.Promo
import com.selnevio.app.data.PurchasesInfo
import com.selnevio.app.data.SectorData
import com.selnevio.app.data.Spam
import com.selnevio.app.data.Yearly
import com.selnevio.app.data.item
import com.selnevio.app.extensions.getMonthIndex
import com.selnevio.app.network.Api
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

object Web {

    /**
     * Both the context and the exception are ignored, so every failure caught here only runs
     * handleExceptionLambda on the main dispatcher. The error details never reach it.
     */
    val handler = CoroutineExceptionHandler { _: CoroutineContext, _: Throwable ->
        CoroutineScope(Dispatchers.Main).launch {
           handleExceptionLambda.invoke()
        }
    }

    /**
     * Set where the program starts (SelneVioApp).
     */
    var handleExceptionLambda: () -> Unit = {}

    /**
     * Read from the application instance on every access rather than captured once, so calls
     * always use whatever Api the app currently holds.
     */
    private val api: Api
        get() = SelneVioApp.instance.api

    /**
     * The server is queried only while the cached list is empty. If the server returns no sectors,
     * every later call queries it again.
     */
    suspend fun getSectors(): ArrayList<SectorData> {
        if (DataCache.sectors.isEmpty()) {
            DataCache.sectors = api.getSectors()
        }
        return DataCache.sectors
    }

    /**
     * The server's copy of the portfolio is returned, and its assets replace those of the cached
     * portfolio with the same id. If no cached portfolio has that id, only the return value
     * carries the change.
     */
    suspend fun addHistory(history: History, companyId: Int): Portfolio {
        val response = api.addHistory(history, DataCache.getCurrentPortfolioId(), companyId)
        val portfolio = response.portfolio
        DataCache.getAllPortfolios().firstOrNull { it.id == portfolio.id }?.assets = portfolio.assets
        return portfolio
    }

    /**
     * Pages are fetched 50 at a time starting at offset. Entries are stored by id, so a repeated
     * id overwrites the older entry, and CacheProfile receives the whole accumulated map, not just
     * this page.
     */
    suspend fun requestNews(offset: Int = 0, portfolioId: Int?): ArrayList<News> {
        val list = api.getNews(offset, 50, portfolioId)
        for (i in list) {
            DataCache.news[i.id] = i
        }
        CacheProfile.news = DataCache.news
        return list
    }

    /**
     * The session id and the auth type are stored before the profile, all from a single login
     * response.
     */
    suspend fun auth(token: String? = null, code: String? = null, type: String, serviceName: String) {
        val auth = Auth(Credentials(token, code))
        val response = api.logIn(serviceName, auth, type)
        Settings.sid = response.session
        Settings.setTypeOfAuth(serviceName)
        DataCache.userProfile = response.profile
    }

    /**
     * The stored token is sent, and whatever session and profile the server returns replace the
     * current ones.
     */
    suspend fun logOut() {
        val auth = Auth(Credentials(Settings.token, null))
        val response = api.logOut(params = auth)
        Settings.sid = response.session
        DataCache.userProfile = response.profile
    }

    suspend fun requestProfile() {
        val profile = api.getProfile()
        DataCache.userProfile = profile
        // Runs only after the fresh profile has been stored.
        DataCache.setColors()
    }

    suspend fun updateItemFromChart(
        portfolioId: Int,
        startDate: Long,
        endDate: Long,
        chartItem: ChartItem
    ) {
        val response = api.changeChartItem(portfolioId, startDate, endDate, chartItem)
        var list = response.toDividends()
        var listYear = response.toYearDividends()
        // With zero payouts hidden, dividends whose companyAmount is exactly 0.0 are dropped from
        // both the monthly and the yearly list before grouping.
        if (!Settings.isShowZeroPayouts) {
            listYear = listYear.filter { it.companyAmount != 0.0 }
            list = list.filter { it.companyAmount != 0.0 }
        }
        val map = LinkedHashMap<Int, ArrayList<Dividend>>()

        for (i in list) {
            // A dividend is skipped when the current portfolio has no asset with its companyId, or
            // the asset's data or type is null. In each of these cases the safe-call chain yields
            // null, whose toString() is "null".
            if (DataCache.currentPortfolio.assets.firstOrNull { it.companyId == i.companyId }?.data?.type.toString() == "null") continue
            // Dividends are grouped by month index, with keys in order of first appearance. For
            // example, dividends dated in March, March and May give two keys: March's holding two
            // entries and May's holding one.
            if (!map.containsKey(i.date.getMonthIndex())) {
                map[i.date.getMonthIndex()] = arrayListOf()
            }
            map[i.date.getMonthIndex()]?.add(i)
        }
        // key 13 holds the yearly dividends
        map[13] = arrayListOf()
        for (i in listYear) {
            if (DataCache.currentPortfolio.assets.firstOrNull { it.companyId == i.companyId }?.data?.type.toString() == "null") continue
            val asset =
                DataCache.currentPortfolio.assets.firstOrNull { it.companyId == i.companyId }
                    ?: return
            map[13]?.add(i)
        }
        // Only an entry with both the same startDate and the same portfolio id is replaced, so
        // entries for other periods of this portfolio stay cached.
        DataCache.dividendsData.firstOrNull { it.startDate == startDate && it.id == portfolioId }
            ?.let { DataCache.dividendsData.remove(it) }
        DataCache.dividendsData.add(
            DividendsData(
                startDate, portfolioId, map
            )
        )
        CacheProfile.dividends = DataCache.dividendsData
    }

    @Suppress("DuplicatedCode")
    suspend fun setDivInfoToDividend(
        choosePortfolio: Int,
        dividend: Dividend,
        startDate: Long,
        endDate: Long
    ) {

        // Only the identifying fields and the user-editable flags are sent. The date goes as epoch
        // milliseconds and the company id is widened to Long.
        val div = EditDiv(
            dividend.companyId.toLong(),
            dividend.date.toEpochMilli(),
            dividend.note,
            dividend.isPaid,
            dividend.isCustom,
            dividend.showInChart
        )
        val response = api.setDivInfo(div, choosePortfolio, startDate, endDate)
        var list = response.toDividends()
        var listYear = response.toYearDividends()
        if (!Settings.isShowZeroPayouts) {
            listYear = listYear.filter { it.companyAmount != 0.0 }
            list = list.filter { it.companyAmount != 0.0 }
        }
        val map = LinkedHashMap<Int, ArrayList<Dividend>>()

        // Unlike the other two dividend builders, no dividend is filtered by whether its asset is
        // present in the current portfolio.
        for (i in list) {
            if (!map.containsKey(i.date.getMonthIndex())) {
                map[i.date.getMonthIndex()] = arrayListOf()
            }
            map[i.date.getMonthIndex()]?.add(i)
        }
        // key 13 holds the yearly dividends
        map[13] = arrayListOf()
        for (i in listYear) {
            map[13]?.add(i)
        }
        // The first entry with this portfolio id is removed whatever its startDate, so at most one
        // stale entry per call is replaced.
        DataCache.dividendsData.firstOrNull { it.id == choosePortfolio }
            ?.let { DataCache.dividendsData.remove(it) }
        DataCache.dividendsData.add(
            DividendsData(
                startDate, choosePortfolio, map
            )
        )
        CacheProfile.dividends = DataCache.dividendsData
    }

    @Suppress("DuplicatedCode")
    suspend fun requestChart(choosePortfolio: Int, startDate: Long, endDate: Long) {
        val response = api.getChart(choosePortfolio, startDate, endDate)
        var list = response.toDividends()
        var listYear = response.toYearDividends()
        if (!Settings.isShowZeroPayouts) {
            listYear = listYear.filter { it.companyAmount != 0.0 }
            list = list.filter { it.companyAmount != 0.0 }
        }
        val map = LinkedHashMap<Int, ArrayList<Dividend>>()

        for (i in list) {
            // Same filter as in updateItemFromChart: only dividends of assets present in the
            // current portfolio, with non-null data and type, are kept.
            if (DataCache.currentPortfolio.assets.firstOrNull { it.companyId == i.companyId }?.data?.type.toString() == "null") continue
            if (!map.containsKey(i.date.getMonthIndex())) {
                map[i.date.getMonthIndex()] = arrayListOf()
            }
            map[i.date.getMonthIndex()]?.add(i)
        }
        // key 13 holds the yearly dividends
        map[13] = arrayListOf()
        for (i in listYear) {
            if (DataCache.currentPortfolio.assets.firstOrNull { it.companyId == i.companyId }?.data?.type.toString() == "null") continue
            map[13]?.add(i)
        }
        // Matches on portfolio id alone, as in setDivInfoToDividend.
        DataCache.dividendsData.firstOrNull { it.id == choosePortfolio }
            ?.let { DataCache.dividendsData.remove(it) }
        DataCache.dividendsData.add(
            DividendsData(
                startDate, choosePortfolio, map
            )
        )
        CacheProfile.dividends = DataCache.dividendsData
    }

    suspend fun addItem(
        item: Company,
        price: Double?,
        count: Float,
        portfolioId: Int,
        currency: String?,
        isAdd: Boolean,
        timestamp: Long?,
        note: String?
    ) {
        // inPortfolio is true only when adding and the cached portfolio already holds this
        // company. When the portfolio is not cached, it is false.
        val inPortfolio = if (isAdd) {
            DataCache.getAllPortfolios().firstOrNull { it.id == portfolioId }
                ?.let { it.item(item.id) != null } ?: false
        } else false
        val i = Item(item.id, price, count, currency, inPortfolio, timestamp, note)
        val result = api.addItem(portfolioId, i)
        val portfolio = result.portfolio
        // As in addHistory, only the assets of the cached portfolio with the returned id are
        // replaced.
        DataCache.getAllPortfolios().firstOrNull { it.id == portfolio.id }?.assets = portfolio.assets
    }

    suspend fun addCustomItem(portfolioId: Int, customItem: CustomItem) {
        val profile = api.addCustomItem(customItem, portfolioId)
        DataCache.userProfile = profile
    }

    suspend fun updateAssetSettings(
        id: Int,
        companyId: Int,
        settings: AssetSettings
    ) {
        // A null response leaves the cached profile unchanged.
        val profile = api.setSettingsForAsset(settings, id, companyId) ?: return
        DataCache.userProfile = profile
    }

    /**
     * The server update is made even when the asset is not in the current portfolio. In that case
     * nothing local changes and null is returned.
     */
    suspend fun updateCustomAsset(itemId: Int, portfolioId: Int, customItem: CustomItem): Asset? {
        val company = api.updateCustomItem(itemId, customItem, portfolioId)
        val asset = DataCache.currentPortfolio.assets.firstOrNull { it.data?.id == itemId }
        asset?.data = company
        return asset
    }

    suspend fun removeCustomItem(itemId: Int) = api.removeCustomItem(itemId)

    /**
     * The asset leaves the local list immediately, and the server request runs afterwards in its
     * own Job. A failure there is reported only through handler and is not restored locally.
     */
    fun removeAsset(companyId: Int) {
        DataCache.getAssetById(companyId)?.let { DataCache.currentPortfolio.assets.remove(it) }
        CoroutineScope(Job() + Web.handler).launch {
            // The current portfolio id is read when the coroutine runs, not when removeAsset is
            // called.
            api.removeAsset(DataCache.getCurrentPortfolioId(), companyId)
        }
        // removeList may be null, in which case contains yields null and nothing is removed.
        Settings.removeList?.contains(companyId.toString())?.let {
            if (it) {
                Settings.removeFromRemoveList(companyId.toString())
            }
        }
        // The whole remove list is cleared once currentCompaniesList holds five or fewer entries.
        if (DataCache.currentCompaniesList.size <= 5) {
            Settings.clearRemoveList()
        }
    }

    /**
     * All assets are removed locally one by one, then sent to the server as a single request of
     * their isin values.
     */
    fun removeAssets(assets: java.util.ArrayList<Asset>) {
        for (i in assets) {
            DataCache.currentPortfolio.assets.remove(i)
            Settings.removeList?.contains(i.companyId.toString())?.let {
                if (it) {
                    Settings.removeFromRemoveList(i.companyId.toString())
                }
            }
        }

        CoroutineScope(Job() + Web.handler).launch {
            api.removeAssetsWithoutLoad(DataCache.getCurrentPortfolioId(), assets.map { it.isin })
        }
    }

    /**
     * Dividends are grouped by year instead of by month. For example, payouts dated in two
     * different years give two keys.
     */
    suspend fun getDivForAsset(yearly: Yearly) {
        val list = api.getDivForAsset(yearly).toDividends()
        val map = LinkedHashMap<Int, ArrayList<Dividend>>()

        for (i in list) {
            if (!map.containsKey(Formatter.getYear(i.date))) {
                map[Formatter.getYear(i.date)] = arrayListOf()
            }
            map[Formatter.getYear(i.date)]?.add(i)
        }
        // The list is cleared first, so it holds only the result of the latest call. first()
        // throws when yearly.assets is empty.
        DataCache.dividendsDataForAssets.clear()
        DataCache.dividendsDataForAssets.add(
            DividendsData(
                DataCache.getStartDate(), yearly.assets.first(), map
            )
        )
        CacheProfile.dividendsForAssets = DataCache.dividendsDataForAssets
    }

    suspend fun checkPromo(promo: String): Promo = api.checkPromo(promo)

    suspend fun updatePortfolio(portfolioId: Int, portfolio: Portfolio) {
        // A portfolioId of -1 returns without any request.
        if (portfolioId == -1) return
        api.updatePortfolio(portfolioId, portfolio)
    }

    suspend fun addAssetsToPortfolio(portfolioId: Int, portfolio: Portfolio) {
        if (portfolioId == -1) return
        api.addAssetsToPortfolio(portfolioId, portfolio)
    }

    suspend fun removePortfolio(portfolioId: Int) {
        DataCache.userProfile = api.removePortfolio(portfolioId)
    }

    suspend fun createPortfolio(
        portfolioName: String,
        assets: java.util.ArrayList<Asset> = ArrayList()
    ) {
        // Currency is left null, taxes come from the global settings, and showInTotal is true.
        val portfolioSettings = com.selnevio.app.data.Settings(
            null,
            Settings.getPercentTaxes(),
            Settings.isTaxes(),
            true
        )

        val newPortfolio =
            Portfolio(
                assets, 0, false, portfolioName, "", portfolioSettings,
                Enums.PortfolioType.COMMON, Enums.PremiumState.SUSPENDED
            )
        val portfolio = api.createPortfolio(newPortfolio)
        // Settings.choosePortfolioPosition is set to 1 only when exactly one portfolio is cached
        // before the new one is added.
        if (DataCache.getAllPortfolios().size == 1) Settings.choosePortfolioPosition = 1
        DataCache.addPortfolio(portfolio)
    }

    suspend fun createDefaultPortfolio() {
        val portfolio = api.createPortfolio()
        DataCache.addPortfolio(portfolio)
    }

    suspend fun getRefPortfolio(refCode: String): CurrentPortfolio = api.getPortfolio(refCode)

    suspend fun createRefPortfolio(refCode: String) {
        val portfolio = api.createRefPortfolio(refCode, Settings.sid)
        // Records that a portfolio came from a referral code before it is added to the cache.
        Settings.portfolioFromRef = true
        DataCache.addPortfolio(portfolio)
    }

    suspend fun editPortfolioName(portfolioId: Int, newName: String) {
        // The cached portfolio is renamed before the request, so the local name changes even if
        // the update fails.
        DataCache.getPortfolioById(portfolioId).name = newName
        val portfolio = DataCache.getPortfolioById(portfolioId)
        updatePortfolio(
            portfolio.id,
            portfolio
        )
    }

    suspend fun updatePortfolioSettings(
        currency: String,
        taxes: Int,
        isTaxes: Boolean,
        showInTotal: Boolean,
        portfolioId: Int = DataCache.getCurrentPortfolioId()
    ) = updateSettings(currency, taxes, isTaxes, portfolioId, showInTotal)

    /**
     * showInTotal is nullable. The taxes and currency helpers below pass null for it, while
     * updatePortfolioSettings passes an explicit value.
     */
    private suspend fun updateSettings(currency: String,
                                               taxes: Int,
                                               isTaxes: Boolean,
                                               portfolioId: Int, showInTotal: Boolean?
    ) {
        val settings = com.selnevio.app.data.Settings(currency, taxes, isTaxes, showInTotal)
        DataCache.userProfile = api.setPortfolioCurrency(portfolioId, settings)
    }

    /**
     * The currency is looked up from Settings for this portfolio, so only taxes change on the
     * server.
     */
    suspend fun updatePortfolioTaxes(
        taxes: Int,
        isTaxes: Boolean,
        portfolioId: Int = DataCache.getCurrentPortfolioId()
    ) = updateSettings(Settings.getPortfolioCurrency(portfolioId) ?: "", taxes, isTaxes, portfolioId, null)

    /**
     * Taxes and the taxes flag are taken from Settings for this portfolio, so only the currency
     * changes.
     */
    suspend fun updatePortfolioCurrency(currency: String, portfolioId: Int = DataCache.getCurrentPortfolioId()) = updateSettings(currency, Settings.getPercentTaxes(portfolioId), Settings.isTaxes(portfolioId), portfolioId, null)

    suspend fun cutCopyAsset(assetId: Int, targetPortfolioId: Int, type: Enums.CutCopyType) {
        // The current portfolio is always the source. The returned profile replaces the cached
        // one.
        DataCache.userProfile = api.cutCopyAsset(DataCache.getCurrentPortfolioId(), assetId, targetPortfolioId, type)
    }

    suspend fun getTinkoffPortfolio(token: String, portfolioType: Enums.PortfolioType): Portfolio = api.getTinkoffPortfolio(Auth(Credentials(token, null)), portfolioType).portfolio

    suspend fun sendPurchases(purchases: PurchasesInfo) {
        val profile = api.setSubscription(purchases)
        DataCache.userProfile = profile
        // The flag is true only when a premium purchase is recorded locally but the server reports
        // the subscription inactive.
        Settings.showLostPremium = Settings.isPremiumPurchased() && !profile.user.subscriptionActive
    }

    suspend fun getMessagesByAssetId(assetId: Int): ArrayList<MessageResponse> {
        return api.getMessagesForAsset(assetId)
    }

    suspend fun sendMessageByAssetId(message: String, assetId: Int): ArrayList<MessageResponse> {
        return api.addMessageForAsset(assetId, MessageBody(message))
    }

    suspend fun setSpamForMessage(spam: Spam, assetId: Int, messageId: Int): Spam {
        return api.setSpamForMessage(assetId, messageId, spam)
    }

    suspend fun getTypes() {
        // Spam types are cached in DataCache for later use, and nothing is returned.
        DataCache.spamTypes = api.getSpamTypes()
    }

    suspend fun addCustomPay(portfolioId: Int, assetId: Int, customPayBody: CustomPayBody) {
        api.addCustomPayment(portfolioId, assetId, customPayBody)
    }

}
