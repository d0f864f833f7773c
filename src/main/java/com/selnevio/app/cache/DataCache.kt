/*
 * Keeps the app's in-memory state in one shared object: the signed-in profile with its portfolios,
 * tags and subscriptions, plus dividend data per portfolio and per asset, news and messages. Most
 * reads start from allPortfolios, whose order depends on Settings.isPremiumPurchased. They then
 * take the current portfolio at the index Settings.choosePortfolioPosition, so dividend, history
 * and asset lookups follow whichever portfolio that index selects. setUserProfile and
 * loadCacheProfile bring state in, the second one copying it from CacheProfile, while
 * setUserProfile and addMessages write back to CacheProfile. Every field is a plain mutable
 * property with no locking.
 */
package com.selnevio.app.cache

import android.graphics.Bitmap
import com.selnevio.app.data.Asset
import com.selnevio.app.data.AssetType
import com.selnevio.app.data.Company
import com.selnevio.app.data.Dividend
import com.selnevio.app.data.DividendsData
import com.selnevio.app.data.History
import com.selnevio.app.data.HistoryReaction
import com.selnevio.app.data.MessageResponse
import com.selnevio.app.data.News
import com.selnevio.app.data.PayoutBody
import com.selnevio.app.data.Portfolio
import com.selnevio.app.data.Profile
import com.selnevio.app.data.PurchaseInfo
import com.selnevio.app.data.Screener
import com.selnevio.app.data.SectorData
import com.selnevio.app.data.Spam
import com.selnevio.app.data.Subscription
import com.selnevio.app.data.Tag
import com.selnevio.app.extensions.currentPrice
import com.selnevio.app.extensions.getCurrency
import com.selnevio.app.fragments.AssetFilterType
import com.selnevio.app.fragments.ExchangeFilterType
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions
import java.text.SimpleDateFormat
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object DataCache {

    /**
     * One entry per portfolio and start time. getDividendsData matches on both id and startDate,
     * and each entry's map is keyed by month, with key 13 holding the yearly list.
     */
    var dividendsData = ArrayList<DividendsData>()
    /**
     * Entries are matched by asset id only, with no time component, so each asset has at most one
     * entry that a lookup will find.
     */
    var dividendsDataForAssets = ArrayList<DividendsData>()
    var spamTypes = ArrayList<Spam>()
    var news = mutableMapOf<Int, News>()
    val purchases = ArrayList<PurchaseInfo>()
    val colors = mutableMapOf<String, Bitmap>()
    var messages = mutableMapOf<Int, ArrayList<MessageResponse>>()
    var sectors = ArrayList<SectorData>()
    /**
     * The init block replaces both defaults with midnight on January 1 of the current year and of
     * the next year, in the device's default time zone.
     */
    var startDate = 1577836800000L
    var endDate = 1609459200000L
    var TAP_TAG = "tapToView"
    var profile = Profile.emptyProfile
    var isFirstStart = true

    /**
     * This is null when the user has no A/B test map. The flags derived from it treat a missing
     * map or a missing key as false.
     */
    val currentAbTests: Map<Enums.AbTests, Boolean>?
        get() = profile.user.abTests

    val isResetPortfolio: Boolean
        get() = currentAbTests?.get(Enums.AbTests.noResetPortfolio) == true

    /**
     * With defaultStocks10 set to true the limit is 10. When the flag is false, absent, or the map
     * is null, the limit is 5.
     */
    val limitOfAsset: Int
        get() = if (currentAbTests?.get(Enums.AbTests.defaultStocks10) == true) 10 else 5

    val allTags: ArrayList<Tag>
        get() = profile.tags ?: ArrayList()

    val activeSubscriptionsType: List<Subscription>
        get() = profile.subscriptions?.filter { it.active } ?: ArrayList()

    val subscriptionsType: ArrayList<Subscription>
        get() = profile.subscriptions ?: ArrayList()

    /**
     * With premium, portfolios are sorted by type. Without it, the Boolean key sorts ACTIVE
     * portfolios that are neither total nor broker first, because true sorts after false and the
     * order is descending. Both sorts are stable, so ties keep the profile's order. Because
     * currentPortfolio is found by index, changing the premium flag can change which portfolio is
     * current.
     */
    val allPortfolios: List<Portfolio>
        get() = if (Settings.isPremiumPurchased) {
            profile.portfolios.sortedBy {
                it.type
            }
        } else {
            profile.portfolios.sortedByDescending {
                it.state == Enums.PremiumState.ACTIVE && !it.isTotalOrBroker
            }
        }

    val sizePortfolios: Int
        get() = allPortfolios.size

    val isMergePortfolios: Boolean
        get() = allPortfolios.any { !it.isDefault }

    /**
     * A saved position outside the list falls back to emptyPortfolio instead of throwing.
     */
    val currentPortfolio: Portfolio
        get() = allPortfolios.getOrNull(Settings.choosePortfolioPosition)
            ?: Portfolio.emptyPortfolio

    val currentPortfolioAsList: List<Asset>
        get() {
            return if (Settings.isShowZeroAssets) {
                currentPortfolio.assets
            } else {
                currentPortfolio.assets.filter { it.count > 0 }
            }
        }

    /**
     * Returns -1 for an out-of-range position, so the dividend lookups that use this id find no
     * entry and return empty results.
     */
    val currentPortfolioId: Int
        get() = allPortfolios.getOrNull(Settings.choosePortfolioPosition)?.id ?: -1

    /**
     * Both sorts are stable, so the second sort groups the companies and keeps the name order
     * inside each group. Companies with future dividends come first, because their key !true is
     * false. For example, B(future), A(none), C(future) becomes B, C, A.
     */
    val currentCompaniesList: List<Company>
        get() = currentPortfolio.assets.map { it.data }.sortedBy {
            it.name
        }.sortedBy { !it.hasFutureDividends }

    /**
     * Total portfolios are skipped but broker portfolios are included, so a company held in two
     * portfolios appears twice.
     */
    val allCompaniesList: List<Company>
        get() = allPortfolios.filter { !it.isTotal }
            .flatMap { it.assets }
            .map { it.data }.sortedBy { it.name }.sortedBy { !it.hasFutureDividends }

    /**
     * Sums the holding across portfolios that are neither total nor broker, counting it only where
     * that portfolio's first asset for the company carries the tag. For example, counts of 3 and 2
     * in two tagged portfolios return 5.0.
     */
    fun getCountAssetForTag(tagId: Int, companyId: Int): Double {
        var count = 0.0
        allPortfolios.forEach { portfolio ->
            if (!portfolio.isTotalOrBroker) {
                portfolio.assets.firstOrNull {
                    it.companyId == companyId
                }?.let { asset ->
                    if (asset.settings?.tags?.firstOrNull { tag -> tag.id == tagId } != null) {
                        count += asset.count
                    }
                }
            }
        }
        return count

    }

    fun getDividendsData(portfolioId: Int, time: Long): Map<Int, MutableList<Dividend>> {
        return dividendsData.find {
            it.id == portfolioId && it.startDate == time
        }?.dividends
            ?: mutableMapOf()
    }

    /**
     * Keeps every yearly entry and adds a monthly entry only when its company has no yearly entry.
     * For example, yearly [A] and monthly [A, B] give [A, B].
     */
    fun getDividendsForChartAsList(time: Long): ArrayList<Dividend> {
        val yearList = getYearDividendsAsList(time)
        val monthList = getMonthsDividendsAsList(time)
        return ArrayList(yearList + monthList.filter { dividend ->
            !yearList.any { it.companyId == dividend.companyId }
        })
    }

    fun getFilterDividendsAsList(startDate: Long): ArrayList<Dividend> {
        // A null showInChart counts as false, so those dividends are left out.
        val yearList = getYearDividendsAsList(startDate).filter { it.showInChart ?: false }
        val monthList = getMonthsDividendsAsList(startDate).filter { it.showInChart ?: false }
        return ArrayList(yearList + monthList)
    }

    fun getAllDividendsAsList(time: Long): ArrayList<Dividend> {
        val yearList = getYearDividendsAsList(time)
        val monthList = getMonthsDividendsAsList(time)
        return ArrayList(yearList + monthList)
    }

    // key 13 holds the yearly entries, the other keys are months
    fun getMonthsDividendsAsList(time: Long): List<Dividend> {
        return getDividendsData(currentPortfolioId, time).filterKeys { it != 13 }.values.flatten()
    }

    fun getYearDividendsAsList(time: Long): List<Dividend> {
        return getDividendsData(currentPortfolioId, time)[13] ?: listOf()
    }

    fun getDividendsDataForAsset(assetId: Int): Map<Int, List<Dividend>> {
        return dividendsDataForAssets.find { it.id == assetId }?.dividends ?: mutableMapOf()
    }

    fun getDividendsDataForAssetInList(assetId: Int): MutableList<Dividend> {
        val list = ArrayList<Dividend>()
        dividendsDataForAssets.find { it.id == assetId }?.dividends?.forEach {
            list.addAll(it.value)
        }
        return list
    }

    /**
     * Matches the portfolio by id only, ignoring startDate. It returns the first unpaid dividend
     * for the asset in the map's iteration order, without sorting by date.
     */
    fun getNextDividendByAssetId(assetId: Int, portfolioId: Int = currentPortfolioId): Dividend? {
        return dividendsData.find { it.id == portfolioId }
            ?.dividends
            ?.flatMap { it.value }
            ?.filter {
                it.paymentDate.toEpochMilli() >= CalendarUtils.currentTimeInMillis &&
                        it.companyId == assetId
            }
            ?.firstOrNull()
    }

    /**
     * Looks only in the current portfolio and returns 0 when the company is not held there.
     */
    fun getCompanyCountById(id: Int): Float {
        return currentPortfolio.assets.find {
            it.companyId == id
        }?.count ?: 0F
    }

    /**
     * Each call rebuilds and re-sorts allCompaniesList. When a company is held in several
     * portfolios, the first match is returned.
     */
    fun getCompanyById(id: Int): Company? {
        return allCompaniesList.find { it.id == id }
    }

    /**
     * Each History's company field is set from its asset as a side effect, so callers receive the
     * same objects, now linked to their company.
     */
    fun getPortfolioHistory(portfolio: Portfolio = currentPortfolio): ArrayList<History> {
        val list = ArrayList<History>()

        portfolio.assets.forEach { asset ->
            asset.transactionData?.forEach {
                it.company = asset.data
                list.add(it)
            }
        }
        if (list.size > 1) {
            list.sortByDescending {
                it.time
            }
        }
        return list
    }

    fun getHistoriesByReaction(reaction: HistoryReaction): List<History> {
        return currentPortfolio.assets.flatMap { asset ->
            asset.transactionData?.filter { transaction ->
                return@filter transaction.reaction == reaction
            } ?: emptyList()
        }
    }

    /**
     * A null month or year makes every filter test fail, so the result is an empty list.
     */
    fun getHistoryWithReactionListByDate(month: Int?, year: Int?): List<History> {
        return currentPortfolio.assets.flatMap { asset ->
            asset.transactionData?.filter { transaction ->
                return@filter month != null && CalendarUtils.getMonthFromTimestamp(transaction.time) == month &&
                        year != null && CalendarUtils.getYearFromTimestamp(transaction.time) == year &&
                        transaction.reaction != null
            } ?: emptyList()
        }
    }

    fun getPortfolioById(id: Int): Portfolio {
        return allPortfolios.find { id == it.id } ?: Portfolio.emptyPortfolio
    }

    /**
     * A null argument falls back to the current portfolio's id before the index is looked up.
     */
    fun getPortfolioPositionById(portfolioId: Int? = currentPortfolioId): Int {
        return allPortfolios.indexOf(getPortfolioById(portfolioId ?: currentPortfolioId))
    }

    fun getAssetById(id: Int): Asset? = currentPortfolio.assets.find { it.companyId == id }

    /**
     * The amount is converted to a per-unit figure by dividing companyAmount by value. The
     * currency is taken from the company found across all portfolios.
     */
    fun getAllCustomPayouts(companyId: Int): List<PayoutBody> {
        return getDividendsDataForAssetInList(companyId).filter { dividend ->
            dividend.isCustom
        }.map { dividend ->
            PayoutBody(
                buyBeforeDate = dividend.buyBeforeDate?.toEpochMilli(),
                paymentDate = dividend.paymentDate.toEpochMilli(),
                amount = dividend.companyAmount / dividend.value,
                companyCurrency = getCompanyById(dividend.companyId)?.getCurrency()
            )
        }
    }

    /**
     * True only when no portfolio is in the NEW state.
     */
    val isAddTinkoff: Boolean
        get() = allPortfolios.none { it.state === Enums.PremiumState.NEW }

    fun addPortfolio(portfolio: Portfolio) = profile.portfolios.add(portfolio)

    val handler: CoroutineExceptionHandler = object : CoroutineExceptionHandler,
        AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            CoroutineScope(Dispatchers.Main).launch {
            }
        }
    }

    /**
     * The profile is assigned first because the check on the next line reads allPortfolios from
     * the new profile. The profile is written to CacheProfile only when that check passes. unlimit
     * becomes true only when an active FOREVER subscription exists.
     */
    fun setUserProfile(profile: Profile) {
        DataCache.profile = profile
        if (isAddTinkoff) CacheProfile.profile = profile
        Settings.isPremiumPurchased = profile.user.subscriptionActive
        Settings.unlimit =
            profile.subscriptions?.find { it.type == Enums.PremiumType.FOREVER && it.active } != null
    }

    /**
     * Both price maps are copied, so writing userPrices never changes the company that was passed
     * in. RUB, GBP and EUR store the price under their own code, and any other currency (for
     * example, JPY) stores it under "USD".
     */
    fun setCustomPrice(currentCompany: Company, price: Double, txt: String = ""): Company {
        val company = currentCompany.copy(
            prices = currentCompany.prices.toMutableMap(),
            userPrices = currentCompany.userPrices.toMutableMap()
        )
        when (currentCompany.getCurrency()) {
            "RUB", "GBP", "EUR" -> company.userPrices[currentCompany.getCurrency()] = price

            else -> {
                company.userPrices["USD"] = price
            }
        }
        return company
    }

    /**
     * Runs only for non-premium users when the noResetPortfolio flag is not true. It gathers the
     * assets listed in Settings.removeList that exist in the current portfolio. If more than
     * limitOfAsset assets would still remain, it adds the earliest assets not yet in the list. For
     * example, with 8 assets, 1 listed and a limit of 5, two more are added and 5 remain.
     */
    fun resetPortfolio() {
        if (!Settings.isPremiumPurchased) {
            if (!isResetPortfolio) {
                val list = ArrayList<Asset>()
                Settings.removeList?.forEach {
                    getAssetById(it.toInt())?.let { search -> list.add(search) }
                }

                if (currentPortfolio.assets.size - list.size > limitOfAsset) {
                    val count = currentPortfolio.assets.size - list.size - limitOfAsset
                    repeat(count) {
                        list.add((currentPortfolio.assets.toSet() - list).first())
                    }
                }
                // The saved list is cleared before the empty check, so it is cleared even when
                // there is nothing to remove.
                Settings.clearRemoveList()
                if (list.isEmpty()) return
                Web.removeAssets(list)
            }
        }
    }

    /**
     * Goes through currentPortfolioAsList, so assets with a count of zero are left out unless
     * Settings.isShowZeroAssets is on.
     */
    fun getAssetsByType(type: AssetType): List<Asset> {
        return currentPortfolioAsList.filter { asset ->
            asset.data.type == type
        }
    }

    /**
     * Each asset's current price, in the user's currency for the current portfolio, is multiplied
     * by the count held, and the results are summed.
     */
    fun getTotalAmountByType(type: AssetType): Double {
        return DataCache.getAssetsByType(type).map {
            it.data.currentPrice(currentPortfolioId, Settings.getUserCurrency(currentPortfolioId)) * it.count
        }.sum()
    }

    fun isContainTinkoff(portfolioId: Int): Boolean {
        return allPortfolios.firstOrNull { portfolio -> portfolio.id == portfolioId } != null
    }

    fun setColors() {
        currentPortfolio.assets.forEach {
            ShareActions.getBitmap(it.data.companyCode) {

            }
        }
    }

    fun clearDividendsData() {
        dividendsData.clear()
    }

    /**
     * Replaces whatever screener list is saved with these four stock, bond, ETF and currency
     * defaults.
     */
    fun setDefaultScreeners() {
        val screenerDefault = ArrayList<Screener>()
        screenerDefault.add(
            Screener(
                AssetFilterType.STOCK,
                ExchangeFilterType.DE
            )
        )
        screenerDefault.add(
            Screener(
                AssetFilterType.BOND,
                ExchangeFilterType.RU
            )
        )
        screenerDefault.add(
            Screener(
                AssetFilterType.ETF,
                ExchangeFilterType.WW
            )
        )
        screenerDefault.add(
            Screener(
                AssetFilterType.CURRENCY,
                ExchangeFilterType.CURRENCY
            )
        )
        com.selnevio.app.utils.Settings.screenersList = screenerDefault
    }

    /**
     * setUserProfile runs first so the premium and unlimit settings match the cached profile. The
     * collections are then swapped for the instances that CacheProfile returns.
     */
    fun loadCacheProfile() {
        setUserProfile(CacheProfile.profile)
        dividendsData = CacheProfile.dividends
        news = CacheProfile.news
        dividendsDataForAssets = CacheProfile.dividendsForAssets
    }

    fun clearCacheProfile() {
        CacheProfile.removeProfile()
        CacheProfile.removeDividends()
        CacheProfile.removeNews()
        CacheProfile.removeDividendsForAssets()
    }

    /**
     * The asset's message list is replaced, and the whole map is then written back to
     * CacheProfile.
     */
    fun addMessages(assetId: Int, messages: ArrayList<MessageResponse>) {
        DataCache.messages[assetId] = messages
        CacheProfile.messages = DataCache.messages
    }

    /**
     * Runs the first time the object is accessed, so the date defaults above never reach any
     * reader.
     */
    init {
        val currentYear = CalendarUtils.currentYear
        startDate =
            SimpleDateFormat("dd/MM/yyyy").parse("01/01/${currentYear}").time
        endDate =
            SimpleDateFormat("dd/MM/yyyy").parse("01/01/${currentYear.inc()}").time
    }

    // Function forms of the properties above, as Web and other callers use them.
    @JvmName("currentPortfolioIdOf") fun getCurrentPortfolioId() = currentPortfolioId
    @JvmName("currentPortfolioOf") fun getCurrentPortfolio() = currentPortfolio
    @JvmName("currentPortfolioAsListOf") fun getCurrentPortfolioAsList() = currentPortfolioAsList
    @JvmName("allPortfoliosOf") fun getAllPortfolios() = allPortfolios
    @JvmName("allTagsOf") fun getAllTags() = allTags
    @JvmName("limitOfAssetOf") fun getLimitOfAsset() = limitOfAsset
    /**
     * Reads the mutable field on each call, so it reflects any later assignment to startDate.
     */
    @JvmName("startDateOf") fun getStartDate() = startDate

    /**
     * The profile; assigning it goes through setUserProfile.
     */
    @set:JvmName("setUserProfileValue") var userProfile: Profile get() = profile; set(value) = setUserProfile(value)
}
