/*
 * Keeps the app's preferences, purchase flags, session values and screen positions in one private
 * SharedPreferences file named "settings", with getters that supply a default for an absent key
 * and setters that commit at once. Several getters mix stored values with other state. The premium
 * and unlimit flags gate the portfolio position, taxes and price type. DataCache supplies
 * per-portfolio settings and defaults. The telephony country and the default Locale drive the
 * locale, language, tax-percent and currency fallbacks. Screener lists and message ids are stored
 * as Gson JSON, and premium types and the remove list as string sets; updates read, copy, change
 * and write back. The property forms at the end delegate to the same functions, so both paths
 * share one key per setting.
 */
package com.selnevio.app.utils

import android.content.Context
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Enums.SortCompaniesType
import com.selnevio.app.cache.Enums.SortPortfolioType
import com.selnevio.app.data.Screener
import com.selnevio.app.fragments.AssetFilterType
import com.selnevio.app.fragments.ExchangeFilterType
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar
import java.util.HashSet
import java.util.Locale

/**
 * No getter here writes its default back, so an absent key yields a fresh default on every read.
 * Defaults taken from DataCache, the premium state or the device locale can therefore change
 * between calls until a setter stores a value.
 */
object Settings {

    /**
     * Built once, on first access to Settings, so SelneVioApp.instance must already be set by then.
     * Every setter below writes with commit(), which blocks the calling thread until the write is
     * done and ignores the returned success flag.
     */
    private val prefs get() = SelneVioApp.instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * isEuroLocale matches these against getLocale's result with String.contains, so an entry
     * counts when it appears anywhere in that code; for a two-letter code such as "de" this
     * amounts to equality.
     */
    private val euroLocales = arrayOf(
        "es", "fr",
        "de",
        "pt",
        "pl",
        "fi",
        "sv",
        "nb",
        "it",
        "nl",
        "lt",
        "et",
        "lv",
        "da",
        "cs",
        "sk",
        "ee"
    )
    private val ukLocales = arrayOf("gb")
    /**
     * Two checks use this list. isRuLocale matches it against the country code from getLocale, and
     * getLanguage tests the device language code for exact membership; a language of "uz", for
     * example, makes getLanguage return "ru".
     */
    private val ruLocales = arrayOf("ru", "ua", "by", "kz", "md", "az", "am", "kz", "tj", "uz")

    /**
     * Entries must use the unpadded day.month.year form that isBlackFriday builds, or a matching
     * day is not found.
     */
    private val blackFridayDates = arrayListOf("20.11.2020", "27.11.2020", "28.11.2020", "29.11.2020", "30.11.2020")
    /**
     * Epoch-millisecond bounds compared with the current calendar time in isXmas; LongRange
     * includes both ends.
     */
    private val xmasDates = LongRange(1608757200000, 1610053200000)

    /**
     * Unlimit takes precedence. When is_unlimit is true this returns true whatever the stored
     * premium flag says, so setPremiumPurchased(false) has no visible effect while unlimit is on.
     * The premium-gated getters below (portfolio position, taxes, price type) all go through this
     * check.
     */
    fun isPremiumPurchased(): Boolean {
        return if (doYouHaveUnlimit()) {
            true
        } else prefs.getBoolean("premium", false)
    }

    fun setPremiumPurchased(purchased: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("premium", purchased)
        editor.commit()
    }

    /**
     * The match is by substring, so a stored locale such as "en_gb" also counts because it
     * contains "gb".
     */
    fun isUkLocale(): Boolean {
        return ukLocales.find { getLocale().contains(it) } != null
    }

    fun isRuLocale(): Boolean {
        return ruLocales.find { getLocale().contains(it) } != null
    }

    fun isEuroLocale(): Boolean {
        return euroLocales.find { getLocale().contains(it) } != null
    }

    fun isAutoCustomPrice(): Boolean {
        return prefs.getBoolean("auto_custom_price", true)
    }

    fun setAutoCustomPrice(isAuto: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("auto_custom_price", isAuto)
        editor.commit()
    }

    fun isNonShowAutoHistory(): Boolean {
        return prefs.getBoolean("non_show_auto_history", false)
    }

    /**
     * The argument is stored unchanged under the non_show key, so passing true makes
     * isNonShowAutoHistory return true.
     */
    fun setShowAutoHistory(isShow: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("non_show_auto_history", isShow)
        editor.commit()
    }

    fun doYouHaveUnlimit(): Boolean {
        return prefs.getBoolean("is_unlimit", false)
    }

    fun setUnlimit(isUnlim: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("is_unlimit", isUnlim)
        editor.commit()
    }

    fun isShowZeroPayouts(): Boolean {
        return prefs.getBoolean("is_show_zero_payouts", true)
    }

    fun setShowZeroPayouts(isShow: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("is_show_zero_payouts", isShow)
        editor.commit()
    }

    fun isShowLostPremium(): Boolean {
        return prefs.getBoolean("is_show_lost_premium", false)
    }

    fun setShowLostPremium(isShow: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("is_show_lost_premium", isShow)
        editor.commit()
    }

    fun isShowZeroAssets(): Boolean {
        return prefs.getBoolean("is_show_zero_assets", true)
    }

    fun setShowZeroAssets(isShow: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("is_show_zero_assets", isShow)
        editor.commit()
    }

    fun doYouNeedPin(): Boolean {
        return prefs.getBoolean("is_pin", false)
    }

    fun setNeedPin(isNeedPin: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("is_pin", isNeedPin)
        editor.commit()
    }

    /**
     * Parses the stored constant name with valueOf. The result is POPULARITY when the key is
     * absent, and valueOf throws if the stored text names no constant of SortCompaniesType.
     */
    fun getSortType(): SortCompaniesType {
        return SortCompaniesType.valueOf(
            prefs.getString("sort_type", SortCompaniesType.POPULARITY.toString())
                ?: SortCompaniesType.POPULARITY.toString()
        )
    }

    /**
     * getSortType parses this text back with valueOf, so toString() must give the constant's name
     * for the round trip to work.
     */
    fun setSortType(sortType: SortCompaniesType) {
        val editor = prefs.edit()
        editor.putString("sort_type", sortType.toString())
        editor.commit()
    }

    fun isAscending(): Boolean {
        return prefs.getBoolean("sort_ascending", true)
    }

    fun setAscending(isAscending: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("sort_ascending", isAscending)
        editor.commit()
    }

    fun isSortPortfolioAscending(): Boolean {
        return prefs.getBoolean("sort_portfolio_ascending", true)
    }

    fun setSortPortfolioAscending(isAscending: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("sort_portfolio_ascending", isAscending)
        editor.commit()
    }

    /**
     * Same scheme as getSortType, defaulting to NAME.
     */
    fun getSortPortfolioType(): SortPortfolioType {
        return SortPortfolioType.valueOf(
            prefs.getString("sort_portfolio_type", SortPortfolioType.NAME.toString())
                ?: SortPortfolioType.NAME.toString()
        )
    }

    fun setSortPortfolioType(sortType: SortPortfolioType) {
        val editor = prefs.edit()
        editor.putString("sort_portfolio_type", sortType.toString())
        editor.commit()
    }

    fun getStyle(): String {
        return prefs.getString("style", "dark") ?: "dark"
    }

    fun setStyle(style: String) {
        val editor = prefs.edit()
        editor.putString("style", style)
        editor.commit()
    }

    fun getTypeOfAuth(): String {
        return prefs.getString("type_auth", "google") ?: "google"
    }

    fun setTypeOfAuth(type: String) {
        val editor = prefs.edit()
        editor.putString("type_auth", type)
        editor.commit()
    }

    fun isLogin(): Boolean {
        return prefs.getBoolean("login", false)
    }

    fun setLogin(isLogin: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("login", isLogin)
        editor.commit()
    }

    fun isGoneCalendarButton(): Boolean {
        return prefs.getBoolean("gone_calendar_button", false)
    }

    fun setGoneCalendarButton(isGone: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("gone_calendar_button", isGone)
        editor.commit()
    }

    /**
     * Returns the set as SharedPreferences gives it, or an empty set. setPremiumType copies it
     * before changing anything.
     */
    fun getPremiumType(): Set<String> {
        return prefs.getStringSet("premium_type", setOf()) ?: setOf()
    }

    /**
     * Stores an empty set instead of removing the key; getPremiumType returns an empty set in both
     * cases.
     */
    fun clearPremiumType() {
        val editor = prefs.edit()
        editor.putStringSet("premium_type", setOf())
        editor.commit()
    }

    /**
     * Accumulates rather than replaces: the current types are copied into a new HashSet, the new
     * one is added and the whole set is written back. Adding "b" to {"a"} stores {"a","b"}, and
     * adding "a" again stores the same set. Only clearPremiumType empties it.
     */
    fun setPremiumType(premiumType: String) {
        val set = HashSet<String>()
        set.addAll(getPremiumType())
        set.add(premiumType)
        val editor = prefs.edit()
        editor.putStringSet("premium_type", set)
        editor.commit()
    }

    /**
     * After the position, this stores whatever DataCache.currentPortfolioId holds at this moment.
     * The two values describe the same portfolio only if the cache has already switched before
     * this call.
     */
    fun setChoosePortfolioPosition(position: Int) {
        val editor = prefs.edit()
        editor.putInt("choose_portfolio_position", position)
        editor.commit()
        setChoosePortfolioId(DataCache.currentPortfolioId)
    }

    /**
     * Without premium the position is pinned to 0 whatever is stored. With premium and no stored
     * value, the default depends on the cache: three portfolios give 1, a single one gives 0.
     */
    fun getChoosePortfolioPosition(): Int {
        return if (isPremiumPurchased()) {
            prefs.getInt("choose_portfolio_position", if (DataCache.allPortfolios.size > 1) 1 else 0)
        } else {
            0
        }
    }

    fun setChoosePortfolioId(portfolioId: Int) {
        val editor = prefs.edit()
        editor.putInt("choose_portfolio_id", portfolioId)
        editor.commit()
    }

    /**
     * The default DataCache.currentPortfolio.id is evaluated on every call, even when an id is
     * stored, so DataCache must be able to supply a current portfolio whenever this runs.
     */
    fun getChoosePortfolioId(): Int {
        return prefs.getInt("choose_portfolio_id", DataCache.currentPortfolio.id)
    }

    fun isTaxes(portfolioId: Int = DataCache.currentPortfolioId): Boolean {
        return if (isPremiumPurchased()) {
            // Without premium this is always false. A TOTAL portfolio always counts as taxed, and
            // any other portfolio follows its hasFee, or the stored "taxes" flag without settings.
            if (DataCache.getPortfolioById(portfolioId).type == Enums.PortfolioType.TOTAL) {
                true
            } else {
                DataCache.getPortfolioById(portfolioId).settings?.hasFee ?: prefs.getBoolean("taxes", false)
            }
        } else {
            false
        }
    }

    /**
     * This is only a global fallback. isTaxes reads it for a portfolio with no settings, so a
     * portfolio whose settings carry hasFee ignores it.
     */
    fun setTaxes(isTaxes: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("taxes", isTaxes)
        editor.commit()
    }

    /**
     * Global fallback, read by getPercentTaxes only when the portfolio's settings give no
     * feePercent.
     */
    fun setPercentTaxes(percent: Int) {
        val editor = prefs.edit()
        editor.putInt("percent_taxes", percent)
        editor.commit()
    }

    /**
     * A portfolio's own feePercent wins. Otherwise the stored percent_taxes applies, and when that
     * is absent the default is 13 for a "ru" language or a country code exactly equal to "ru",
     * else 30. For example, English with network country "ru" gives 13, while country "kz" gives
     * 30 even though isRuLocale accepts "kz".
     */
    fun getPercentTaxes(portfolioId: Int = DataCache.currentPortfolioId): Int {
        return if (DataCache.getPortfolioById(portfolioId).settings?.feePercent == null) {
            prefs.getInt("percent_taxes", if (getLanguage() == "ru" || getLocale() == "ru") 13 else 30)
        } else {
            DataCache.getPortfolioById(portfolioId).settings?.feePercent ?: prefs.getInt(
                "percent_taxes",
                if (getLanguage() == "ru" || getLocale() == "ru") 13 else 30
            )
        }
    }

    fun isFirstStart(): Boolean {
        return prefs.getBoolean("first_open", true)
    }

    /**
     * Each call returns a new list parsed from JSON, or a new empty list when the key is absent.
     * Changes to it persist only once the list is passed to setScreenersList.
     */
    fun getScreenersList(): ArrayList<Screener> {
        if (!prefs.contains("screeners_list")) return arrayListOf()

        val gson = Gson()
        val storedScreeners = prefs.getString("screeners_list", "{}")
        val screenersType = object : TypeToken<ArrayList<Screener>>() {}.type
        return gson.fromJson(storedScreeners ?: "{}", screenersType)
    }

    /**
     * Overwrites the whole stored list with its Gson JSON form.
     */
    fun setScreenersList(screeners: ArrayList<Screener>) {
        val editor = prefs.edit()
        editor.putString("screeners_list", Gson().toJson(screeners))
        editor.commit()
    }

    /**
     * Read-modify-write. The duplicate test uses ArrayList.contains and thus Screener's equals,
     * and the list is written back even when nothing was added.
     */
    fun addScreener(screener: Screener) {
        val screenerList = getScreenersList()
        if (!screenerList.contains(screener)) screenerList.add(screener)
        setScreenersList(screenerList)
    }

    /**
     * Until this stores false, isFirstStart reports true on every call.
     */
    fun setFirstStart(firstStart: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("first_open", firstStart)
        editor.commit()
    }

    fun isFirstOpenOnboarding(): Boolean {
        return prefs.getBoolean("first_open_onboarding", true)
    }

    fun setOpenOnboarding(firstStart: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("first_open_onboarding", firstStart)
        editor.commit()
    }

    fun isPortfolioFromRef(): Boolean {
        return prefs.getBoolean("from_ref", false)
    }

    fun setPortfolioFromRef(fromRef: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("from_ref", fromRef)
        editor.commit()
    }

    fun addToRemoveList(removeItem: String) {
        // Copy: the set returned by SharedPreferences must not be modified in place
        val removeSet = getRemoveList()?.toMutableSet()
        // getRemoveList falls back to an empty mutable set, so the first add writes a set holding
        // just this item.
        removeSet?.add(removeItem)
        val editor = prefs.edit()
        editor.putStringSet("remove_list", removeSet)
        editor.commit()
    }

    /**
     * Removing an item that is not present writes the set back unchanged.
     */
    fun removeFromRemoveList(removeItem: String) {
        val removeSet = getRemoveList()?.toMutableSet()
        removeSet?.remove(removeItem)
        val editor = prefs.edit()
        editor.putStringSet("remove_list", removeSet)
        editor.commit()
    }

    /**
     * Deletes the key rather than storing an empty set, so getRemoveList then returns its empty
     * default.
     */
    fun clearRemoveList() {
        val editor = prefs.edit()
        editor.remove("remove_list")
        editor.commit()
    }

    /**
     * The set belongs to SharedPreferences and must not be modified in place; the two editors
     * above work on a copy.
     */
    fun getRemoveList(): MutableSet<String>? {
        return prefs.getStringSet("remove_list", mutableSetOf())
    }

    fun isPromoActivated(): Boolean {
        return prefs.getBoolean("promo", false)
    }

    fun setPromoActivated(activated: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("promo", activated)
        editor.commit()
    }

    fun setScrollPosition(position: Int) {
        val editor = prefs.edit()
        editor.putInt("scroll_position", position)
        editor.commit()
    }

    fun getScrollPosition(): Int {
        return prefs.getInt("scroll_position", 0)
    }

    fun setCalendarScrollPosition(position: Int) {
        val editor = prefs.edit()
        editor.putInt("calendar_scroll_position", position)
        editor.commit()
    }

    fun getLocale(): String {
        // A locale chosen in the app (Settings.locale) comes first.
        // Returns the network country ISO code, falling back to the default locale's country in
        // lower case. The result can be empty if both are blank. Every locale check calls this
        // again.
        val tm = SelneVioApp.instance.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var countryCodeValue = prefs.getString("locale", null) ?: tm.networkCountryIso
        if (countryCodeValue.isNullOrEmpty()) {
            // Locale.country is upper case, such as "DE", while networkCountryIso is lower case.
            // Lowercasing keeps the locale checks comparing lower-case codes.
            countryCodeValue = Locale.getDefault().country.lowercase(Locale.getDefault())
        }
        return countryCodeValue
    }

    /**
     * Maps the device language to one of four codes, checked in order: exactly "pl", any code
     * containing "de", any ruLocales member, else "en". A French device yields "en", which, with
     * nothing stored, also picks USD in getLanguageCurrency.
     */
    fun getLanguage(): String {
        val language = Locale.getDefault().language.lowercase(Locale.getDefault())
        return when {
            language == "pl" -> "pl"
            language.contains("de") -> "de"
            ruLocales.contains(language) -> "ru"
            else -> "en"
        }
    }

    //Если у пользлвателя локаль ru, искать новости на русском
    fun isRuNews(): Boolean {
        // True when either the country code or the device language falls in the ruLocales group.
        return isRuLocale() || getLanguage() == "ru"
    }

    /**
     * Passing null removes the key, after which getLimitDate returns its default.
     */
    fun setLimitDate(date: String?) {
        val editor = prefs.edit()
        editor.putString("date_limit", date)
        editor.commit()
    }

    fun getLimitDate(): String {
        return prefs.getString("date_limit", "") ?: ""
    }

    fun setItemLimitAmount(limit: Int) {
        val editor = prefs.edit()
        editor.putInt("amount_limit", limit)
        editor.commit()
    }

    fun getItemLimitAmount(): Int {
        return prefs.getInt("amount_limit", 0)
    }

    /**
     * As with setLimitDate, a null token removes the key.
     */
    fun setToken(token: String?) {
        val editor = prefs.edit()
        editor.putString("token", token)
        editor.commit()
    }

    fun getToken(): String {
        return prefs.getString("token", "") ?: ""
    }

    fun getSid(): String {
        return prefs.getString("sid", "") ?: ""
    }

    /**
     * A null sid removes the key, and getSid falls back to its default.
     */
    fun setSid(sid: String?) {
        val editor = prefs.edit()
        editor.putString("sid", sid)
        editor.commit()
    }

    /**
     * Null when the portfolio has no settings or its settings carry no currency; getUserCurrency
     * then falls back.
     */
    fun getPortfolioCurrency(portfolioId: Int = DataCache.currentPortfolioId): String? {
        return DataCache.getPortfolioById(portfolioId).settings?.currency
    }

    fun getUserCurrency(portfolioId: Int = DataCache.currentPortfolioId): String {
        // If the portfolio has no currency setting, the stored "currency" decides, else the UI
        // language: "ru" gives RUB, "de" gives EUR, and every other language gives USD.
        return getPortfolioCurrency(portfolioId) ?: getLanguageCurrency()
    }

    private fun getLanguageCurrency(): String {
        return prefs.getString("currency", null) ?: when (getLanguage()) {
            "ru" -> "RUB"
            "de" -> "EUR"
            else -> "USD"
        }
    }

    /**
     * Overrides the language default for every portfolio without its own currency setting.
     */
    fun setCurrency(currency: String) {
        val editor = prefs.edit()
        editor.putString("currency", currency)
        editor.commit()
    }

    /**
     * Without premium this always reports market price and ignores the stored type_price. With
     * premium, an absent key also means market price.
     */
    fun isMarketPrice(): Boolean {
        return if (isPremiumPurchased()) prefs.getBoolean("type_price", true) else true
    }

    fun setTypePrice(isMarket: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("type_price", isMarket)
        editor.commit()
    }

    fun getPromo(): String {
        return prefs.getString("promo_code", "") ?: ""
    }

    fun setPromo(promo: String) {
        val editor = prefs.edit()
        editor.putString("promo_code", promo)
        editor.commit()
    }

    fun isShowSubscriptionsDialog(): Boolean {
        return prefs.getBoolean("show_subscriptions_dialog", true)
    }

    fun setShowSubscriptionsDialog(isShow: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("show_subscriptions_dialog", isShow)
        editor.commit()
    }

    fun isShowSyncDialog(): Boolean {
        return prefs.getBoolean("show_sync_dialog", true)
    }

    fun setShowSyncDialog(isShow: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("show_sync_dialog", isShow)
        editor.commit()
    }

    fun setNavigationPosition(navigationPosition: Int) {
        val editor = prefs.edit()
        editor.putInt("navigation_position", navigationPosition)
        editor.commit()
    }

    /**
     * The stored value is a menu item resource id, not an index, and defaults to the portfolio
     * item.
     */
    fun getNavigationPosition(): Int {
        return prefs.getInt("navigation_position", R.id.portfolio_menu_item)
    }

    fun setYearPosition(yearPosition: Int) {
        val editor = prefs.edit()
        editor.putInt("year_position", yearPosition)
        editor.commit()
    }

    fun getYearPosition(): Int {
        return prefs.getInt("year_position", 2)
    }

    fun isPushingNews(): Boolean {
        return prefs.getBoolean("push_news", true)
    }

    fun setPushingNews(pushNews: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("push_news", pushNews)
        editor.commit()
    }

    fun isYieldCurrency(): Boolean {
        return prefs.getBoolean("yield_with_currency", true)
    }

    fun setYieldCurrency(isYieldCurrency: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("yield_with_currency", isYieldCurrency)
        editor.commit()
    }

    fun getPin(): String? {
        return prefs.getString("pin_code", null)
    }

    fun setPin(pin: String) {
        val editor = prefs.edit()
        editor.putString("pin_code", pin)
        editor.commit()
    }

    /**
     * Never null despite the nullable type: getInt yields 0 for an absent key, including after
     * resetSecondsLeft.
     */
    fun secondsLeft(): Int? {
        return prefs.getInt("second_left", 0)
    }

    fun setSecondsLeft(seconds: Int) {
        val editor = prefs.edit()
        editor.putInt("second_left", seconds)
        editor.commit()
    }

    fun resetSecondsLeft() {
        val editor = prefs.edit()
        editor.remove("second_left")
        editor.commit()
    }

    fun setEmail(email: String) {
        val editor = prefs.edit()
        editor.putString("email", email)
        editor.commit()
    }

    fun getEmail(): String {
        return prefs.getString("email", "") ?: ""
    }

    fun saveStartTimerSeconds(date: String) {
        val editor = prefs.edit()
        editor.putString("start_time_seconds", date)
        editor.commit()
    }

    /**
     * Null when the key is absent, including after resetStartTimerSeconds.
     */
    fun getStartTimerSeconds(): String? {
        return prefs.getString("start_time_seconds", null)
    }

    fun resetStartTimerSeconds() {
        val editor = prefs.edit()
        editor.remove("start_time_seconds")
        editor.commit()
    }

    fun setCountPaywall(count: Int) {
        val editor = prefs.edit()
        editor.putInt("count_paywall", count)
        editor.commit()
    }

    fun getCountPaywall(): Int {
        return prefs.getInt("count_paywall", 0)
    }

    /**
     * Reads, then writes: a count of 0 becomes 1, and each further call adds one.
     */
    fun plusCount() {
        setCountPaywall(getCountPaywall() + 1)
    }

    /**
     * True on any listed Black Friday day or inside the xmasDates range.
     */
    fun isSale(): Boolean {
        return isBlackFriday() || isXmas()
    }

    /**
     * Builds today's key from CalendarUtils' calendar, adding 1 to MONTH because Calendar months
     * start at 0 and leaving out zero padding, then looks it up in blackFridayDates.
     */
    fun isBlackFriday(): Boolean {
        val calendar = CalendarUtils.getCalendar()
        val today = "${calendar.get(Calendar.DAY_OF_MONTH)}.${calendar.get(Calendar.MONTH) + 1}.${calendar.get(Calendar.YEAR)}"
        return blackFridayDates.contains(today)
    }

    fun isXmas(): Boolean {
        val calendar = CalendarUtils.getCalendar()
        return calendar.timeInMillis in xmasDates
    }

    fun getRateTime(): Long {
        return prefs.getLong("rate_time", 0)
    }

    fun setRateTime(time: Long) {
        val editor = prefs.edit()
        editor.putLong("rate_time", time)
        editor.commit()
    }

    fun getAssetCount(): Int {
        return prefs.getInt("asset_count", 0)
    }

    fun setAssetCount(count: Int) {
        val editor = prefs.edit()
        editor.putInt("asset_count", count)
        editor.commit()
    }

    fun setCurrentScreener(screener: Screener) {
        val editor = prefs.edit()
        editor.putString("current_screener", Gson().toJson(screener))
        editor.commit()
    }

    /**
     * With no stored screener, each call returns a new Screener for all assets and all exchanges;
     * that default is not saved.
     */
    fun getCurrentScreener(): Screener {
        if (!prefs.contains("current_screener")) return Screener(
            AssetFilterType.All,
            ExchangeFilterType.All
        )

        val gson = Gson()
        val storedScreener = prefs.getString("current_screener", "{}")
        val screenerType = object : TypeToken<Screener>() {}.type
        return gson.fromJson(storedScreener ?: "{}", screenerType)
    }

    /**
     * ArrayList.remove drops only the first element equal to the argument, and the list is written
     * back either way.
     */
    fun removeScreener(screener: Screener) {
        val screenerList = getScreenersList()
        screenerList.remove(screener)
        setScreenersList(screenerList)
    }

    fun isGeneratedPortfolio(): Boolean {
        return prefs.getBoolean("generated_portfolio", false)
    }

    fun setGeneratedPortfolio(isGenerated: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("generated_portfolio", isGenerated)
        editor.commit()
    }

    /**
     * Same JSON scheme as getScreenersList, holding message ids; each call returns a fresh list.
     */
    fun getBlackListForMessages(): ArrayList<Int> {
        if (!prefs.contains("message_blacklist")) return arrayListOf()

        val gson = Gson()
        val storedBlackList = prefs.getString("message_blacklist", "{}")
        val blackListType = object : TypeToken<ArrayList<Int>>() {}.type
        return gson.fromJson(storedBlackList ?: "{}", blackListType)
    }

    /**
     * Skips ids already present, so an id added through this method appears at most once.
     */
    fun addMessageToBlackList(messageId: Int) {
        val blackList = getBlackListForMessages()
        if (!blackList.contains(messageId)) blackList.add(messageId)
        setBlackList(blackList)
    }

    fun setBlackList(blacklist: ArrayList<Int>) {
        val editor = prefs.edit()
        editor.putString("message_blacklist", Gson().toJson(blacklist))
        editor.commit()
    }

    fun isCalculateCustomPay(): Boolean {
        return prefs.getBoolean("calculate_custom_pay", true)
    }

    fun setCalculateCustomPay(isCalculate: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("calculate_custom_pay", isCalculate)
        editor.commit()
    }

    fun isShowYearYield(): Boolean {
        return prefs.getBoolean("show_year_yield", false)
    }

    fun setShowYearYield(isShow: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("show_year_yield", isShow)
        editor.commit()
    }

    fun isShowYield(): Boolean {
        return prefs.getBoolean("show_yield", true)
    }

    fun setShowYield(isShow: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("show_yield", isShow)
        editor.commit()
    }

    fun isSortByPaymentDate(): Boolean {
        return prefs.getBoolean("sort_payment_date", true)
    }

    fun setSortByPaymentDate(isSort: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("sort_payment_date", isSort)
        editor.commit()
    }

    /**
     * The backend's root URL. A setting, so that the app (and each test) can point it at this
     * machine; SelneVioApp builds its Api from it on first use.
     */
    var baseUrl: String
        get() = prefs.getString("base_url", "http://localhost/") ?: "http://localhost/"
        set(value) {
            prefs.edit().putString("base_url", value).commit()
        }

    // Property forms of the accessors above, as most callers use them. @JvmName keeps each apart
    // from the function that has the same JVM name.
    @get:JvmName("isPremiumPurchasedValue") @set:JvmName("setIsPremiumPurchasedValue") var isPremiumPurchased: Boolean get() = isPremiumPurchased(); set(value) = setPremiumPurchased(value)
    /**
     * The default setter name would clash with the function setPremiumPurchased, hence the rename.
     * The getter goes through isPremiumPurchased(), so it reads true while unlimit is on even
     * after false is assigned.
     */
    @set:JvmName("setPremiumPurchasedValue") var premiumPurchased: Boolean get() = isPremiumPurchased(); set(value) = setPremiumPurchased(value)
    /**
     * This and isAutoCustomPrice below wrap the same auto_custom_price key.
     */
    @get:JvmName("autoCustomPriceValue") @set:JvmName("setAutoCustomPriceValue") var autoCustomPrice: Boolean get() = isAutoCustomPrice(); set(value) = setAutoCustomPrice(value)
    val isAutoCustomPrice: Boolean @JvmName("isAutoCustomPriceValue") get() = isAutoCustomPrice()
    val isNonShowAutoHistory: Boolean @JvmName("isNonShowAutoHistoryValue") get() = isNonShowAutoHistory()
    // true hides the automatic history, as with setShowAutoHistory
    @set:JvmName("setShowAutoHistoryValue") var showAutoHistory: Boolean get() = isNonShowAutoHistory(); set(value) = setShowAutoHistory(value)
    @set:JvmName("setUnlimitValue") var unlimit: Boolean get() = doYouHaveUnlimit(); set(value) = setUnlimit(value)
    @get:JvmName("isShowZeroPayoutsValue") @set:JvmName("setShowZeroPayoutsValue") var isShowZeroPayouts: Boolean get() = isShowZeroPayouts(); set(value) = setShowZeroPayouts(value)
    @get:JvmName("isShowLostPremiumValue") @set:JvmName("setShowLostPremiumValue") var isShowLostPremium: Boolean get() = isShowLostPremium(); set(value) = setShowLostPremium(value)
    /**
     * Second property for the same key as isShowLostPremium. Its setter needs its own JVM name
     * because setShowLostPremiumValue is taken and setShowLostPremium is the function.
     */
    @set:JvmName("setShowLostPremiumValue2") var showLostPremium: Boolean get() = isShowLostPremium(); set(value) = setShowLostPremium(value)
    @get:JvmName("isShowZeroAssetsValue") @set:JvmName("setShowZeroAssetsValue") var isShowZeroAssets: Boolean get() = isShowZeroAssets(); set(value) = setShowZeroAssets(value)
    @set:JvmName("setNeedPinValue") var needPin: Boolean get() = doYouNeedPin(); set(value) = setNeedPin(value)
    @get:JvmName("sortTypeValue") @set:JvmName("setSortTypeValue") var sortType: SortCompaniesType get() = getSortType(); set(value) = setSortType(value)
    @get:JvmName("isAscendingValue") @set:JvmName("setAscendingValue") var isAscending: Boolean get() = isAscending(); set(value) = setAscending(value)
    val isSortPortfolioAscending: Boolean @JvmName("isSortPortfolioAscendingValue") get() = isSortPortfolioAscending()
    val sortPortfolioType: SortPortfolioType @JvmName("sortPortfolioTypeValue") get() = getSortPortfolioType()
    @get:JvmName("styleValue") @set:JvmName("setStyleValue") var style: String get() = getStyle(); set(value) = setStyle(value)
    val typeOfAuth: String @JvmName("typeOfAuthValue") get() = getTypeOfAuth()
    @get:JvmName("isLoginValue") @set:JvmName("setLoginValue") var isLogin: Boolean get() = isLogin(); set(value) = setLogin(value)
    @set:JvmName("setGoneCalendarButtonValue") var goneCalendarButton: Boolean get() = isGoneCalendarButton(); set(value) = setGoneCalendarButton(value)
    // all types bought, comma-joined; assigning adds one
    @get:JvmName("premiumTypeValue") @set:JvmName("setPremiumTypeValue") var premiumType: String get() = getPremiumType().joinToString(","); set(value) = setPremiumType(value)
    @get:JvmName("choosePortfolioPositionValue") @set:JvmName("setChoosePortfolioPositionValue") var choosePortfolioPosition: Int get() = getChoosePortfolioPosition(); set(value) = setChoosePortfolioPosition(value)
    // the older screens' name of choosePortfolioPosition
    var choosePortfolio: Int get() = getChoosePortfolioPosition(); set(value) = setChoosePortfolioPosition(value)
    val choosePortfolioId: Int @JvmName("choosePortfolioIdValue") get() = getChoosePortfolioId()
    /**
     * Getter and setter use different sources. Assigning writes the global taxes flag, but reading
     * goes through isTaxes for the current portfolio. After assigning true, the read still gives
     * false without premium, and it follows hasFee when the portfolio has settings.
     */
    @set:JvmName("setTaxesValue") var isTaxes: Boolean get() = isTaxes(); set(value) = setTaxes(value)
    /**
     * Also asymmetric: assigning sets the global percent, while reading returns the current
     * portfolio's feePercent when it has one.
     */
    @set:JvmName("setPercentTaxesValue") var percentTaxes: Int get() = getPercentTaxes(); set(value) = setPercentTaxes(value)
    @get:JvmName("isFirstStartValue") @set:JvmName("setFirstStartValue") var isFirstStart: Boolean get() = isFirstStart(); set(value) = setFirstStart(value)
    /**
     * Each read parses a new list, so adding to screenersList in place changes nothing stored;
     * assign the changed list back.
     */
    @get:JvmName("screenersListValue") @set:JvmName("setScreenersListValue") var screenersList: ArrayList<Screener> get() = getScreenersList(); set(value) = setScreenersList(value)
    val isFirstOpenOnboarding: Boolean @JvmName("isFirstOpenOnboardingValue") get() = isFirstOpenOnboarding()
    @set:JvmName("setOpenOnboardingValue") var openOnboarding: Boolean get() = isFirstOpenOnboarding(); set(value) = setOpenOnboarding(value)
    @set:JvmName("setPortfolioFromRefValue") var portfolioFromRef: Boolean get() = isPortfolioFromRef(); set(value) = setPortfolioFromRef(value)
    /**
     * The set belongs to SharedPreferences, so copy it before modifying, as addToRemoveList does.
     */
    val removeList: MutableSet<String>? @JvmName("removeListValue") get() = getRemoveList()
    @set:JvmName("setPromoActivatedValue") var promoActivated: Boolean get() = isPromoActivated(); set(value) = setPromoActivated(value)
    @get:JvmName("scrollPositionValue") @set:JvmName("setScrollPositionValue") var scrollPosition: Int get() = getScrollPosition(); set(value) = setScrollPosition(value)
    /**
     * Reads the key directly because there is no getter function for it; defaults to 0.
     */
    @set:JvmName("setCalendarScrollPositionValue") var calendarScrollPosition: Int get() = prefs.getInt("calendar_scroll_position", 0); set(value) = setCalendarScrollPosition(value)
    // a locale chosen in the app is kept and read back by getLocale
    @get:JvmName("localeValue") var locale: String get() = getLocale(); set(value) {
        // Once stored, getLocale returns this value instead of the network country, so the locale
        // checks, isRuNews and the "ru" tax default all follow it.
        prefs.edit().putString("locale", value).commit()
    }
    val language: String @JvmName("languageValue") get() = getLanguage()
    val isRuNews: Boolean @JvmName("isRuNewsValue") get() = isRuNews()
    @get:JvmName("limitDateValue") @set:JvmName("setLimitDateValue") var limitDate: String get() = getLimitDate(); set(value) = setLimitDate(value)
    @get:JvmName("itemLimitAmountValue") @set:JvmName("setItemLimitAmountValue") var itemLimitAmount: Int get() = getItemLimitAmount(); set(value) = setItemLimitAmount(value)
    val token: String @JvmName("tokenValue") get() = getToken()
    @get:JvmName("sidValue") @set:JvmName("setSidValue") var sid: String get() = getSid(); set(value) = setSid(value)
    /**
     * The getter skips the portfolio currency that getUserCurrency prefers and returns only the
     * stored or language-based value.
     */
    @set:JvmName("setCurrencyValue") var currency: String get() = getLanguageCurrency(); set(value) = setCurrency(value)
    val isMarketPrice: Boolean @JvmName("isMarketPriceValue") get() = isMarketPrice()
    /**
     * Reads true without premium whatever was assigned, because the getter goes through
     * isMarketPrice.
     */
    @set:JvmName("setTypePriceValue") var typePrice: Boolean get() = isMarketPrice(); set(value) = setTypePrice(value)
    val promo: String @JvmName("promoValue") get() = getPromo()
    @get:JvmName("isShowSubscriptionsDialogValue") @set:JvmName("setShowSubscriptionsDialogValue") var isShowSubscriptionsDialog: Boolean get() = isShowSubscriptionsDialog(); set(value) = setShowSubscriptionsDialog(value)
    @get:JvmName("isShowSyncDialogValue") @set:JvmName("setShowSyncDialogValue") var isShowSyncDialog: Boolean get() = isShowSyncDialog(); set(value) = setShowSyncDialog(value)
    /**
     * Same key as isShowSyncDialog; the Value2 setter name avoids a clash with both that
     * property's setter and the function.
     */
    @set:JvmName("setShowSyncDialogValue2") var showSyncDialog: Boolean get() = isShowSyncDialog(); set(value) = setShowSyncDialog(value)
    @get:JvmName("navigationPositionValue") @set:JvmName("setNavigationPositionValue") var navigationPosition: Int get() = getNavigationPosition(); set(value) = setNavigationPosition(value)
    @get:JvmName("yearPositionValue") @set:JvmName("setYearPositionValue") var yearPosition: Int get() = getYearPosition(); set(value) = setYearPosition(value)
    @get:JvmName("isPushingNewsValue") @set:JvmName("setPushingNewsValue") var isPushingNews: Boolean get() = isPushingNews(); set(value) = setPushingNews(value)
    @get:JvmName("isYieldCurrencyValue") @set:JvmName("setYieldCurrencyValue") var isYieldCurrency: Boolean get() = isYieldCurrency(); set(value) = setYieldCurrency(value)
    /**
     * Assigning null writes an empty string instead of removing pin_code, so getPin afterwards
     * returns a non-null value.
     */
    @get:JvmName("pinValue") @set:JvmName("setPinValue") var pin: String? get() = getPin(); set(value) = setPin(value ?: "")
    @get:JvmName("emailValue") @set:JvmName("setEmailValue") var email: String get() = getEmail(); set(value) = setEmail(value)
    val startTimerSeconds: String? @JvmName("startTimerSecondsValue") get() = getStartTimerSeconds()
    val isXmas: Boolean @JvmName("isXmasValue") get() = isXmas()
    @get:JvmName("rateTimeValue") @set:JvmName("setRateTimeValue") var rateTime: Long get() = getRateTime(); set(value) = setRateTime(value)
    @get:JvmName("assetCountValue") @set:JvmName("setAssetCountValue") var assetCount: Int get() = getAssetCount(); set(value) = setAssetCount(value)
    /**
     * Reading with no stored screener gives the all/all default, which is not saved until it is
     * assigned.
     */
    @get:JvmName("currentScreenerValue") @set:JvmName("setCurrentScreenerValue") var currentScreener: Screener get() = getCurrentScreener(); set(value) = setCurrentScreener(value)
    val isGeneratedPortfolio: Boolean @JvmName("isGeneratedPortfolioValue") get() = isGeneratedPortfolio()
    @set:JvmName("setGeneratedPortfolioValue") var generatedPortfolio: Boolean get() = isGeneratedPortfolio(); set(value) = setGeneratedPortfolio(value)
    @get:JvmName("isCalculateCustomPayValue") @set:JvmName("setCalculateCustomPayValue") var isCalculateCustomPay: Boolean get() = isCalculateCustomPay(); set(value) = setCalculateCustomPay(value)
    @get:JvmName("isShowYearYieldValue") @set:JvmName("setShowYearYieldValue") var isShowYearYield: Boolean get() = isShowYearYield(); set(value) = setShowYearYield(value)
    @get:JvmName("isShowYieldValue") @set:JvmName("setShowYieldValue") var isShowYield: Boolean get() = isShowYield(); set(value) = setShowYield(value)
    @get:JvmName("isSortByPaymentDateValue") @set:JvmName("setSortByPaymentDateValue") var isSortByPaymentDate: Boolean get() = isSortByPaymentDate(); set(value) = setSortByPaymentDate(value)

    // Read by the companies' lists (StocksFragment, BondsFragment).
    var isHomeland: Boolean
        get() = prefs.getBoolean("is_homeland", false)
        set(value) {
            prefs.edit().putBoolean("is_homeland", value).commit()
        }

    /**
     * Like isHomeland, this property reads and commits its key in its own accessors rather than
     * through a function pair; it is 0 until assigned.
     */
    var viewPagerState: Int
        get() = prefs.getInt("view_pager_state", 0)
        set(value) {
            prefs.edit().putInt("view_pager_state", value).commit()
        }

    /**
     * Reads true until something assigns false.
     */
    var showShareDialog: Boolean
        get() = prefs.getBoolean("show_share_dialog", true)
        set(value) {
            prefs.edit().putBoolean("show_share_dialog", value).commit()
        }
}
