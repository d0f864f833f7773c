/*
 * Turns cached portfolio data and raw values into display text: money amounts with currency
 * symbols, counts, percentages, dates, relative times and localized labels for asset types and
 * markets. Most methods look up companies, assets and portfolios in DataCache and read preferences
 * from Settings. They then pick decimal places by the value's size and hand the digits to number()
 * and trimTrailingZeros, and the symbol placement to getCurrencyValue. Labels come from app
 * resources through SelneVioApp.instance, so results follow the current locale, and several method
 * pairs map labels back to enum values or market codes. The object keeps no state of its own
 * beyond what DataCache and Settings hold.
 */
package com.selnevio.app.utils

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.Asset
import com.selnevio.app.data.AssetType
import com.selnevio.app.data.Company
import com.selnevio.app.data.CompanyType
import com.selnevio.app.data.Dividend
import com.selnevio.app.extensions.*
import com.selnevio.app.fragments.AssetFilterType
import com.selnevio.app.fragments.ExchangeFilterType
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

object Formatter {


    /**
     * Reads the calendar year in the zone of the calendar from CalendarUtils.getCalendar, so an
     * instant near midnight on 31 December can give either year depending on that zone.
     */
    fun getYear(date: Instant) : Int {
        val calendar = CalendarUtils.getCalendar()
        calendar.time = Date(date.toEpochMilli())
        return calendar.get(Calendar.YEAR)
    }


    /**
     * Empty string when the company is not in DataCache.
     */
    fun company(companyId: Int) : String {
        return DataCache.getCompanyById(companyId)?.name ?: ""
    }

    /**
     * A company missing from DataCache counts as having a fee, so totalPercent adds the tax suffix
     * for it.
     */
    fun hasFee(companyId: Int) : Boolean {
        return DataCache.getCompanyById(companyId)?.hasFee ?: true
    }

    /**
     * The rate comes from the cached asset with the company's id; a 13 percent rate gives "
     * (-13%)", leading space included, and a zero, negative or missing rate gives an empty string
     * to append.
     */
    fun percentTaxForCompany(company: Company) : String {
        val taxes = DataCache.getAssetById(company.id)
        return if (taxes != null && taxes.getPercentTax() > 0) " (-${taxes.getPercentTax()}%)" else ""
    }

    /**
     * Same lookup and suffix as percentTaxForCompany, keyed by the id alone.
     */
    fun percentTaxForCompanyById(companyId: Int) : String {
        val taxes = DataCache.getAssetById(companyId)
        return if (taxes != null && taxes.getPercentTax() > 0) " (-${taxes.getPercentTax()}%)" else ""
    }

    /**
     * Sums dividend payouts net of tax: each amount is profileAmount, or zero for custom dividends
     * while Settings does not count custom pay, and fee-bearing dividends lose the asset's percent
     * tax, so 100 at 13 percent adds 87.
     */
    fun getTotalForDividends(dividends: ArrayList<Dividend>) : Double {
        var total = 0.0
        for (dividend in dividends) {
            val taxes = DataCache.getAssetById(dividend.companyId)

            // If any dividend's asset is missing from the cache the method returns 0.0 at once,
            // dropping what was already summed.
            total += if (taxes == null) {
                return 0.0
            } else {
                var sum = if (dividend.isCustom && !Settings.isCalculateCustomPay) 0.0 else dividend.profileAmount
                // sum / 100 * percent is the tax share; subtracting it leaves sum * (1 - percent /
                // 100).
                if (dividend.hasFee) sum -= sum / 100 * taxes.getPercentTax()
                sum
            }
        }
        return total
    }

    /**
     * Unknown companies are labelled as stocks.
     */
    fun assetTypeToString(companyId: Int) : String {
        val type = DataCache.getCompanyById(companyId)?.type ?: AssetType.STOCK
        return assetTypeToString(type)
    }

    /**
     * Price in the company's own currency; zero when the company or that price entry is missing.
     */
    fun companyPriceFromId(companyId: Int) : Double {
        val company = DataCache.getCompanyById(companyId) ?: return 0.0
        return company.prices[company.getCurrency()] ?: 0.0
    }

    /**
     * Forever plans have no billing period, so they get an empty label.
     */
    fun premiumType(type: Enums.PremiumType) : String {
        return when(type) {
            Enums.PremiumType.MONTHLY -> SelneVioApp.instance.resources.getString(R.string.month_single)
            Enums.PremiumType.YEARLY -> SelneVioApp.instance.resources.getString(R.string.year).toLowerCase()
            Enums.PremiumType.FOREVER -> ""
        }
    }

    fun companyCode(companyId: Int) : String {
        return DataCache.getCompanyById(companyId)?.companyCode ?: ""
    }

    /**
     * Localized plural label for the asset type; ETF is a fixed literal in every language, and
     * null gives an empty string.
     */
    fun assetTypeToString(type: AssetType?) : String {
        if (type == null) return ""
        if(!EnumUtil.isNameExist<AssetType>(type.toString())) return ""
        return when(type) {
            AssetType.STOCK -> SelneVioApp.instance.resources.getString(R.string.stocks)
            AssetType.BOND -> SelneVioApp.instance.resources.getString(R.string.bonds)
            AssetType.ETF -> "ETF"
            AssetType.CUSTOM -> SelneVioApp.instance.resources.getString(R.string.customs)
            AssetType.CURRENCY -> SelneVioApp.instance.resources.getString(R.string.currency)
        }
    }

    /**
     * Inverse of assetTypeToString, compared against the current locale's labels, so null, unknown
     * text or a label from another language all fall back to STOCK.
     */
    fun assetStringToType(type: String?) : AssetType {
        return when(type) {
            SelneVioApp.instance.resources.getString(R.string.stocks) -> AssetType.STOCK
            SelneVioApp.instance.resources.getString(R.string.bonds) -> AssetType.BOND
            "ETF" -> AssetType.ETF
            SelneVioApp.instance.resources.getString(R.string.customs) -> AssetType.CUSTOM
            SelneVioApp.instance.resources.getString(R.string.currency) -> AssetType.CURRENCY
            else -> AssetType.STOCK
        }
    }

    /**
     * Names the income an asset pays: stocks and ETFs share the dividends label, bonds get
     * coupons, and custom assets and currencies share the custom dividends label.
     */
    fun incomeType(type: AssetType?) : String {
        if (type == null) return ""
        if(!EnumUtil.isNameExist<AssetType>(type.toString())) return ""
        return when(type) {
            AssetType.STOCK -> SelneVioApp.instance.resources.getString(R.string.dividents)
            AssetType.BOND -> SelneVioApp.instance.resources.getString(R.string.coupon)
            AssetType.ETF -> SelneVioApp.instance.resources.getString(R.string.dividents)
            AssetType.CUSTOM -> SelneVioApp.instance.resources.getString(R.string.custom_dividends)
            AssetType.CURRENCY -> SelneVioApp.instance.resources.getString(R.string.custom_dividends)
        }
    }

    /**
     * Maps a market code to its exchange label; any unknown code shows as the Nasdaq label. The
     * currency entry is a fixed English literal that marketType maps back.
     */
    fun marketName(marker: String) : String {
        return when(marker) {
            "WW" -> SelneVioApp.instance.resources.getString(R.string.nasdaq)
            "RU" -> SelneVioApp.instance.resources.getString(R.string.moex)
            "PL" -> SelneVioApp.instance.resources.getString(R.string.gpw)
            "GB" -> SelneVioApp.instance.resources.getString(R.string.lse)
            "DE" -> SelneVioApp.instance.resources.getString(R.string.frankfurt)
            "CURRENCY" -> "Currencies"
            else -> SelneVioApp.instance.resources.getString(R.string.nasdaq)
        }
    }

    /**
     * Inverse of marketName, checked in order against the current locale's labels; text matching
     * none returns "WW", the same default marketName uses.
     */
    fun marketType(marker: String) : String {
        return when {
            marker == SelneVioApp.instance.resources.getString(R.string.nasdaq) -> "WW"
            marker == SelneVioApp.instance.resources.getString(R.string.lse) -> "GB"
            marker == SelneVioApp.instance.resources.getString(R.string.moex) -> "RU"
            marker == SelneVioApp.instance.resources.getString(R.string.frankfurt) -> "DE"
            marker == SelneVioApp.instance.resources.getString(R.string.gpw) -> "PL"
            marker == "Currencies" -> "CURRENCY"
            else -> "WW"
        }
    }

    /**
     * Exchange filter label; CURRENCY uses the generic currency string rather than the literal
     * marketName returns.
     */
    fun marketFilterType(marker: ExchangeFilterType?) : String {
        if(!EnumUtil.isNameExist<ExchangeFilterType>(marker.toString())) return ""
        if (marker == null) return ""
        return when(marker) {
            ExchangeFilterType.All -> SelneVioApp.instance.resources.getString(R.string.all)
            ExchangeFilterType.WW -> SelneVioApp.instance.resources.getString(R.string.nasdaq)
            ExchangeFilterType.PL -> SelneVioApp.instance.resources.getString(R.string.gpw)
            ExchangeFilterType.GB -> SelneVioApp.instance.resources.getString(R.string.lse)
            ExchangeFilterType.RU -> SelneVioApp.instance.resources.getString(R.string.moex)
            ExchangeFilterType.DE -> SelneVioApp.instance.resources.getString(R.string.frankfurt)
            ExchangeFilterType.CURRENCY -> SelneVioApp.instance.resources.getString(R.string.currency)
        }
    }

    /**
     * Asset filter label; unlike assetTypeToString, ETF here comes from a string resource.
     */
    fun incomeFilterType(type: AssetFilterType?) : String {
        if(!EnumUtil.isNameExist<AssetFilterType>(type.toString())) return ""
        if (type == null) return ""
        return when(type) {
            AssetFilterType.All ->  SelneVioApp.instance.resources.getString(R.string.all)
            AssetFilterType.STOCK -> SelneVioApp.instance.resources.getString(R.string.stocks)
            AssetFilterType.BOND -> SelneVioApp.instance.resources.getString(R.string.bonds)
            AssetFilterType.ETF -> SelneVioApp.instance.resources.getString(R.string.etf)
            AssetFilterType.CUSTOM -> SelneVioApp.instance.resources.getString(R.string.customs)
            AssetFilterType.CURRENCY -> SelneVioApp.instance.resources.getString(R.string.currency)
        }
    }

    /**
     * Unit label for a count of this asset type; currencies reuse the custom assets' label.
     */
    fun countType(type: AssetType?) : String {
        if (type == null) return ""
        if(!EnumUtil.isNameExist<AssetType>(type.toString())) return ""
        return when(type) {
            AssetType.STOCK -> "" + SelneVioApp.instance.resources.getString(R.string.count_stocks)
            AssetType.BOND -> "" + SelneVioApp.instance.resources.getString(R.string.count_bonds)
            AssetType.ETF -> "" + SelneVioApp.instance.resources.getString(R.string.count_etf)
            AssetType.CUSTOM -> "" + SelneVioApp.instance.resources.getString(R.string.count_custom)
            AssetType.CURRENCY -> "" + SelneVioApp.instance.resources.getString(R.string.count_custom)
        }
    }

    /**
     * Prints a float quantity without exponent or float noise: toString gives the shortest decimal
     * text, and %f on the BigDecimal writes six fraction digits, so 2.5f becomes "2.500000" and
     * then "2.5" after trimming.
     */
    fun count(value: Float): String {
        // Convert the float to BigDecimal to ensure full precision is preserved
        val bigDecimalValue = BigDecimal(value.toString())

        // Use String.format to ensure the number is in a standard decimal format
        val formattedValue = String.format(Locale.US, "%f", bigDecimalValue)

        // Trim unnecessary trailing zeros and decimal point if needed
        return trimTrailingZeros(formattedValue)
    }

    /**
     * Picks decimal places by size: values in (0.00009, 1) get five, values below 0.00009, zero
     * and negatives included, get six, and the rest, 0.00009 itself included, get two. Currency
     * choice is left to the company overload.
     */
    fun amount(value: Double, company: Company): String {
        return if (value < 1 && value > 0.00009) {
            amount(value, 5, company)
        } else if (value < 0.00009){
            amount(value, 6, company)
        } else {
            amount(value, 2, company)
        }
    }

    /**
     * Same digit rule as the company overload; with no company id the amount is shown in the
     * user's currency.
     */
    fun amount(value: Double): String {
        return if (value < 1 && value > 0.00009) {
            amount(value, 5)
        } else if (value < 0.00009){
            amount(value, 6)
        } else {
            amount(value, 2)
        }
    }

    /**
     * Empty for a timestamp that is not in the future; otherwise builds a phrase from the
     * expiration string and the remaining years, months and days.
     */
    fun expirationDate(timeStamp: Long) : String {
        if (timeStamp <= CalendarUtils.getCalendar().timeInMillis) return ""
        val currentDate = CalendarUtils.getCalendar().timeInMillis
        val difference = timeStamp - CalendarUtils.getCalendar().timeInMillis
        val cal = CalendarUtils.getCalendar()
        // The remaining milliseconds are read as a date counted from the 1970 epoch, so years past
        // 1970 and the zero-based month are whole years and months left; about 400 days lands in
        // early February 1971, giving one year and one month.
        cal.timeInMillis = difference
        val year = cal.get(Calendar.YEAR) - 1970
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)

        var result = "${SelneVioApp.instance.getString(R.string.for_expiration)} "

        if (year > 0) {
            result += "${Formatter.year(year)} "
        }

        if (month > 0) {
            result += "${Formatter.month(month)} "
        }

        // Days are added only while no years and less than two months remain; DAY_OF_MONTH starts
        // at 1, so less than a day left reads as one day.
        if (day > 0 && month in 0..1 && year == 0) {
            result += "${Formatter.day(day)} "
        }

        return result
    }

    /**
     * Shows the company's price in its own currency: roubles get the ₽ sign after the number,
     * other currencies a symbol and space before it. The small-value cut-off here and in
     * setCurrency is 0.0009, not the 0.00009 used by amount.
     */
    fun amount(item: Company) : String {
        val currency = item.getCurrency()
        return if (currency == "RUB") {
            val amount = item.prices["RUB"] ?: 0.0
            if (amount < 1 && amount > 0.0009) {
                number(amount, 5, true) + "\u20BD"
            } else if (amount < 0.0009) {
                number(amount, 6, true) + "\u20BD"
            } else {
                number(amount, 2, true) + "\u20BD"
            }
        } else {
            setCurrency(item, item.getCurrency(), CurrencyUtils.getSymbol(item.getCurrency()))
        }
    }

    fun getCurrencySymbol() : String {
        return CurrencyUtils.getSymbol(Settings.getUserCurrency())
    }

    /**
     * Formats the price stored under the given currency key with the symbol first and a space; a
     * missing price shows as 0.
     */
    private fun setCurrency(item: Company, currency: String, symbol: String) : String {
        val amount = item.prices[currency] ?: 0.0
        return if (amount < 1 && amount > 0.0009) {
            "$symbol ${number(amount, 5, false)}"
        } else if (amount < 0.0009) {
            "$symbol ${number(amount, 6, false)}"
        } else {
            "$symbol ${number(amount, 2, false)}"
        }
    }

    /**
     * Groups only the integer part and keeps the fraction text as given: "1234567.89" becomes "1
     * 234 567.89". The US format writes commas, which are then swapped for spaces.
     */
    fun numberSeparate(value: String): String {
        val integerPart = value.substringBefore(".")
        val afterDot = value.contains(".")
        val fractionPart = if (afterDot) value.substringAfter(".") else ""
        val nf = NumberFormat.getInstance(Locale.US) as DecimalFormat

        var formattedNumber = nf.format(integerPart.toDoubleValue())
        formattedNumber = formattedNumber.replace(',', ' ')

        if (fractionPart.isEmpty()) {
            return formattedNumber
        }
        return "$formattedNumber.$fractionPart"
    }

    /**
     * Rounds to exactly accuracy places with space grouping, then trims trailing zeros: 1234.5
     * with accuracy 2 gives "1 234.50", then "1 234.5", and 5.0 gives "5". The US symbols keep the
     * decimal point a dot.
     */
    fun number(value: Double, accuracy: Int, isLocale: Boolean = true): String {
        val nf = NumberFormat.getInstance(Locale.US) as DecimalFormat
        val symbols: DecimalFormatSymbols = nf.decimalFormatSymbols
        symbols.groupingSeparator = ' '
        nf.decimalFormatSymbols = symbols
        nf.maximumFractionDigits = accuracy
        nf.minimumFractionDigits = accuracy
        nf.groupingSize = 3
        nf.isGroupingUsed = true
        var formattedNumber = nf.format(value)
        formattedNumber = formattedNumber.replace(',', '.')

        // Trim unnecessary trailing zeros and decimal point if needed
        return trimTrailingZeros(formattedNumber)
    }

    /**
     * Colours a formatted price: the integer part and any trailing sign use the theme text colour,
     * and the fraction uses the lighter after-dot colour, or gray in chat.
     */
    fun setColorForPrice(context: Context, text: String, isChat: Boolean = false): SpannableStringBuilder {
        val typedValueText = TypedValue()
        val typedValueTextLight = TypedValue()
        context.theme.resolveAttribute(R.attr.text_color, typedValueText, true)
        context.theme.resolveAttribute(R.attr.text_after_dot_color, typedValueTextLight, true)

        // Splits at the first dot, so "12.50₽" becomes integer "12", fraction "50" and sign "₽".
        // Without a dot the whole text, symbol included, is the integer part.
        val afterDot = text.contains(".")
        var afterText = ""
        var beforeText = if (afterDot) text.substringBefore(".") else text.substringBefore(".")

        var fraction = if (afterDot) text.substringAfter(".") else ""
        if (afterDot) {
            // Only one trailing non-digit character is split off; a leading symbol such as "$"
            // stays with the integer part.
            if (!fraction.last().isDigit()) afterText = fraction.last().toString()
            if(afterText.isNotEmpty()) fraction = fraction.substring(0, fraction.length - 1)
        }

        val result = SpannableStringBuilder()

        // The dot is put back only when a fraction follows it.
        if (beforeText.isNotEmpty() && fraction.isNotEmpty()) beforeText += "."

        val beforeSpan = SpannableString(beforeText)
        beforeSpan.setSpan(ForegroundColorSpan(typedValueText.data), 0, beforeText.length, 0)
        result.append(beforeSpan)

        val fractionSpan = SpannableString(fraction)

        // Collects the integer digits, skipping symbols and spaces, so "$0." yields "0" and "$ 1
        // 234." yields "1234".
        var integerDigits = ""
        for (valueText in beforeText) {
            if (valueText.isDigit()) {
                integerDigits+=valueText
            }
        }

        // When the integer part is exactly zero, the fraction carries the whole value, as in
        // 0.12345, so it keeps the full text colour instead of being dimmed.
        val color = if (integerDigits == "0") {
            typedValueText.data
        } else {
            if (isChat) {
                context.resources.getColor(R.color.gray)
            } else {
                typedValueTextLight.data
            }
        }

        fractionSpan.setSpan(ForegroundColorSpan(color), 0, fraction.length, 0)
        result.append(fractionSpan)

        val afterSpan = SpannableString(afterText)
        afterSpan.setSpan(ForegroundColorSpan(typedValueText.data), 0, afterSpan.length, 0)
        result.append(afterSpan)

        return result
    }

    /**
     * Trims only when there is a dot, so "100" keeps its zeros while "100.50" becomes "100.5" and
     * "100.00" becomes "100"; the dangling dot goes after the zeros.
     */
    fun trimTrailingZeros(amount: String): String {
        return if (amount.contains('.')) {
            // Remove trailing zeros
            var trimmed = amount.trimEnd('0')

            // If the string ends with a decimal point, remove it
            if (trimmed.endsWith('.')) {
                trimmed = trimmed.dropLast(1)
            }
            trimmed
        } else {
            amount
        }
    }

    /**
     * Same size-based digit rule as amount, without a currency: 0 is formatted with six places and
     * prints "0" after trimming.
     */
    fun number(value: Double, isCustom: Boolean = false): String {
        val accuracy = if (value < 1 && value > 0.00009) {
            5
        } else if (value < 0.00009){
            6
        } else {
            2
        }

        val nf = NumberFormat.getInstance(Locale.US) as DecimalFormat
        val symbols: DecimalFormatSymbols = nf.decimalFormatSymbols
        symbols.groupingSeparator = ' '
        nf.decimalFormatSymbols = symbols
        nf.maximumFractionDigits = accuracy
        nf.minimumFractionDigits = accuracy
        nf.groupingSize = 3
        nf.isGroupingUsed = true
        var formattedNumber = nf.format(value)
        formattedNumber = formattedNumber.replace(',', '.')

        // Trim unnecessary trailing zeros and decimal point if needed
        return trimTrailingZeros(formattedNumber)
    }

    /**
     * With the default id of -1 no asset is looked up and the user's currency is used; an asset
     * that is missing or has no currency falls back the same way.
     */
    fun amount(value: Double, accuracy: Int, companyId: Int = -1): String {
        val asset = if (companyId != -1) { DataCache.getAssetById(companyId) } else { null }
        val assetCurrency = asset?.currency

        return if (assetCurrency == null) {
            getCurrencyValue(value, accuracy, Settings.getUserCurrency())
        } else {
            getCurrencyValue(value, accuracy, assetCurrency)
        }
    }

    /**
     * Roubles get ₽ after the number; any other currency gets its symbol directly before it, with
     * no space, unlike setCurrency.
     */
    private fun getCurrencyValue(value: Double, accuracy: Int, currency: String) : String {
        return if (currency == "RUB") {
            "${number(value, accuracy, true)}\u20BD"
        } else {
            "${CurrencyUtils.getSymbol(currency)}${number(value, accuracy, false)}"
        }
    }

    /**
     * Chooses the currency in order: the portfolio currency in the asset's settings, then the
     * company's own currency when the asset has none, ₽ for a rouble asset on the RU market,
     * dollars for any asset on the WW market, otherwise the asset's currency.
     */
    fun amount(value: Double, accuracy: Int, company: Company) : String {
        val asset = DataCache.getAssetById(company.id)
        val assetPortfolioCurrency = asset?.settings?.currency
        val assetCurrency = asset?.currency

        return when {
            assetPortfolioCurrency != null -> getCurrencyValue(value, accuracy, assetPortfolioCurrency)
            assetCurrency == null -> getCurrencyValue(value, accuracy, company.getCurrency())
            assetCurrency == "RUB" && company.market == "RU" -> "${number(value, accuracy, true)}\u20BD"
            company.market == "WW" -> "$${number(value, accuracy, false)}"
            else -> getCurrencyValue(value, accuracy, assetCurrency ?: company.getCurrency())
        }
    }

    /**
     * Always two decimal places before trimming, whatever the size of the value.
     */
    fun currencyAmount(value: Double, currency: String) : String {
        return if (currency == "RUB") {
            "${number(value, 2, true)}\u20BD"
        } else {
            "${CurrencyUtils.getSymbol(currency)}${number(value, 2, true)}"
        }
    }

    /**
     * Uses the portfolio's own currency, falling back to the user currency for that portfolio; the
     * default is the portfolio selected in DataCache.
     */
    fun currentAmount(value: Double, accuracy: Int, portfolioId: Int = DataCache.currentPortfolioId): String {
        val portfolioCurrency = Settings.getPortfolioCurrency(portfolioId)
        return getCurrencyValue(value, accuracy, portfolioCurrency ?: Settings.getUserCurrency(portfolioId))
    }


    /**
     * month is 1-based, so 1 gives January; DateUtils names it in the device locale with day and
     * year hidden, then it is capitalized.
     */
    fun monthName(month: Int) : String {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.MONTH, month - 1)
        //otherwise flag FORMAT_NO_MONTH_DAY does not work
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        val flags = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_NO_MONTH_DAY
        return DateUtils.formatDateTime(
                SelneVioApp.instance.applicationContext,
                calendar.timeInMillis, flags
        ).capitalize()
    }

    /**
     * Formats at a fixed GMT+03:00 offset whatever the device zone, so 22:30 UTC already prints as
     * the next day.
     */
    fun date(value: Instant) : String {
        return DateTimeFormatter
                .ofPattern("dd.MM.yyyy")
                .withZone(ZoneId.of("GMT+03:00"))
                .format(value)
    }

    /**
     * Same fixed offset as date, with a two-digit year.
     */
    fun simpleDate(value: Instant) : String {
        return DateTimeFormatter
                .ofPattern("dd.MM.yy")
                .withZone(ZoneId.of("GMT+03:00"))
                .format(value)
    }


    /**
     * Reads the timestamp as milliseconds since the epoch; null passes through.
     */
    fun getInstant(timestamp: Long?): Instant? {
        if (timestamp == null) return null
        return Instant.EPOCH.plusMillis(timestamp)
    }

    /**
     * Picks the plural string: 1, 2 to 4, and all other counts share the general form; zero gives
     * an empty string.
     */
    fun countSectors(count: Int): String {
        return when {
            count == 0 -> ""
            count == 1 -> SelneVioApp.instance.resources.getString(R.string.sector_count_1, count.toString())
            count in 2..4 -> SelneVioApp.instance.resources.getString(R.string.sector_count_2_4, count.toString())
            else -> SelneVioApp.instance.resources.getString(R.string.sectors_count, count.toString())
        }
    }

    /**
     * Same plural choice and empty result for zero as countSectors.
     */
    fun countCompanies(count: Int): String {
        return when {
            count == 0 -> ""
            count == 1 -> SelneVioApp.instance.resources.getString(R.string.tabs_companies_count1, count.toString())
            count in 2..4 -> SelneVioApp.instance.resources.getString(R.string.tabs_companies_count234, count.toString())
            else -> SelneVioApp.instance.resources.getString(R.string.tabs_companies_count, count.toString())
        }
    }

    /**
     * Both prices are first rounded through number() and parsed back, so the comparison uses the
     * digits the user sees.
     */
    fun marketCustomPercent(item: Company) : String {
        val customPrice = number(item.userPrice(), false).toDoubleValue()
        val marketPrice = number(item.companyPrice(), false).toDoubleValue()

        // Gap between the prices as a percentage of the custom price, never negative: custom 100
        // and market 110 give 10.00, custom 110 and market 100 give 9.09. A zero price on either
        // side gives 0.00.
        val diff: Double = if (customPrice == 0.0 || marketPrice == 0.0) {
            0.0
        } else if (customPrice < marketPrice) {
            ((marketPrice - customPrice)/customPrice)*100
        } else {
            ((customPrice - marketPrice)/customPrice)*100
        }

        return String.format(Locale.ROOT, "%.2f", diff)
    }

    /**
     * After-tax yield text: zero is "0.0%", negatives and values from 0.009 up show two decimals,
     * and tiny positive yields that would round to 0.00 get a tilde, so 0.004 shows "~0.00%".
     */
    fun percentIn(item: Asset, tax: Int) : CharSequence {
        var yield = item.yield(tax)

        return when {
            yield == 0.0 -> "0.0%"
            yield < 0 || yield >= 0.009 -> String.format(Locale.ROOT, "%.2f", yield) + "%"
            else -> "~" + String.format(Locale.ROOT, "%.2f", yield) + "%"
        }
    }

    /**
     * Same rules as percentIn, for the yearly yield.
     */
    fun percentYearIn(item: Asset, tax: Int) : CharSequence {
        var yearYield = item.yearYield(tax)

        return when {
            yearYield == 0.0 -> "0.0%"
            yearYield < 0 || yearYield >= 0.009 -> String.format(Locale.ROOT, "%.2f", yearYield) + "%"
            else -> "~" + String.format(Locale.ROOT, "%.2f", yearYield) + "%"
        }
    }

    /**
     * Same rules as percentIn, for the company's cached yield without tax.
     */
    fun percentIn(item: Company) : CharSequence {
        return when {
            item.yield == 0.0 -> "0.0%"
            item.yield < 0 || item.yield >= 0.009 -> String.format(Locale.ROOT, "%.2f", item.yield) + "%"
            else -> "~" + String.format(Locale.ROOT, "%.2f", item.yield) + "%"
        }
    }

    /**
     * Portfolio yield averaged by each asset's value, price times count: yields of 5 and 10
     * percent on values 100 and 300 give (500 + 3000) / 400 = 8.75%. An empty list returns an
     * empty string.
     */
    fun totalPercent(portfolioAsList: List<Asset>, portfolioId: Int = DataCache.currentPortfolioId) : String {

        if (portfolioAsList.isEmpty()) return ""

        var sum = 0.0
        var totalSum = 0.0
        // Total sum %
        var isFee = false
        for (asset in portfolioAsList) {
            // One fee-bearing company is enough for the tax suffix; once found, the remaining
            // hasFee lookups are skipped.
            if (!isFee) isFee = hasFee(asset.companyId)
            sum += asset.yieldByPortfolioId(portfolioId) * asset.data.companyPriceForPercent() * asset.count
            totalSum += asset.data.companyPriceForPercent() * asset.count
        }

        var percent = sum / totalSum
        // A zero total value makes 0 / 0, which is NaN, shown as 0.00%.
        if (percent.isNaN()) percent = 0.0

        // The tax suffix needs taxes enabled for the portfolio, a fee-bearing asset and a
        // portfolio that is not the combined total one.
        val tax = if (Settings.isTaxes(portfolioId) && isFee && !DataCache.getPortfolioById(portfolioId).isTotal) true else false
        return String.format(Locale.ROOT, "%.2f", percent) + "%" + if (tax) " (-${getTaxForPortfolio(portfolioId)}%)" else ""
    }

    /**
     * Averages the fee percent over the portfolio's assets, using the portfolio's default tax
     * where an asset sets none, and truncates: fees of 13 and 30 give 21. An empty portfolio gives
     * NaN, which converts to 0.
     */
    private fun getTaxForPortfolio(portfolioId: Int) : Int {
        var sum = 0.0
        for (item in DataCache.getPortfolioById(portfolioId).assets) {
            sum += item.settings?.feePercent ?: Settings.getPercentTaxes(portfolioId)
        }
        return (sum / DataCache.getPortfolioById(portfolioId).assets.size).toInt()
    }

    /**
     * Appends the unit word: Russian picks the form by the last one and two digits, so 1 and 21
     * take "год", 2 to 4 take "года", and 5 to 20 take "лет"; English pluralizes above 1.
     */
    private fun year(year: Int) : String {
        var text = "$year "
            text += if (Settings.getLanguage() == "ru") {
                val mod10 = year % 10;
                val mod100 = year % 100;

                if (mod10 == 1 && mod100 != 11) {
                    "год"
                } else if (mod10 == 0 || 5 <= mod10 && 9 >= mod10 || 11 <= mod100 && 14 >= mod100) {
                    "лет"
                } else if (2 <= mod10 && 4 >= mod10) {
                    "года"
                } else {
                    ""
                }
            } else {
                if (year > 1) "years" else "year"
            }

            return text
    }

    /**
     * Same plural rule as year, for months.
     */
    private fun month(month: Int) : String {

        var text = "$month "
        text += if (Settings.getLanguage() == "ru") {
            val mod10 = month % 10;
            val mod100 = month % 100;

            if (mod10 == 1 && mod100 != 11) {
                "месяц"
            } else if (mod10 == 0 || 5 <= mod10 && 9 >= mod10 || 11 <= mod100 && 14 >= mod100) {
                "месяцев"
            } else if (2 <= mod10 && 4 >= mod10) {
                "месяца"
            } else {
                ""
            }
        } else {
            if (month > 1) "months" else "month"
        }

        return text
    }

    /**
     * Same plural rule as year, for days.
     */
    private fun day(day: Int): String {

        var text = "$day "
        text += if (Settings.getLanguage() == "ru") {
            val mod10 = day % 10;
            val mod100 = day % 100;

            if (mod10 == 1 && mod100 != 11) {
                "день"
            } else if (mod10 == 0 || 5 <= mod10 && 9 >= mod10 || 11 <= mod100 && 14 >= mod100) {
                "дней"
            } else if (2 <= mod10 && 4 >= mod10) {
                "дня"
            } else {
                ""
            }
        } else {
            if (day > 1) "days" else "day"
        }

        return text
    }

    /**
     * Turns the age of an epoch timestamp into a relative phrase, choosing the unit by which
     * CalendarUtils range the elapsed time falls in. Slightly future times down to -999999 ms read
     * as now; anything outside all ranges, larger future offsets included, uses the years form.
     */
    fun datePassed(toEpochMilli:Long):String {
        val time = CalendarUtils.getCurrentTimeInMillis() - toEpochMilli

        return when (time) {
            in -999999..CalendarUtils.MIN_MILLISEC -> SelneVioApp.instance.resources.getString(R.string.now)
            in (CalendarUtils.MIN_MILLISEC + 1) until CalendarUtils.MINUTE_MILLISEC ->  getSecondsAgo(time)
            in (CalendarUtils.MINUTE_MILLISEC) until CalendarUtils.HOUR_MILLISEC ->  getMinutesAgo(time)
            in (CalendarUtils.HOUR_MILLISEC) until CalendarUtils.DAY_MILLISEC ->  getHoursAgo(time)
            in (CalendarUtils.DAY_MILLISEC) until CalendarUtils.WEEK_MILLISEC ->  getDaysAgo(time)
            in (CalendarUtils.WEEK_MILLISEC) until CalendarUtils.MONTH_MILLISEC ->  getWeeksAgo(time)
            in (CalendarUtils.MONTH_MILLISEC) until CalendarUtils.YEAR_MILLISEC ->  getMonthsAgo(time)
            else ->  getYearsAgo(time)
        }
    }

    /**
     * Long division truncates, so each of these counts is whole elapsed units: 2999 ms gives 2
     * seconds. Endings 2 to 4 get their own string.
     */
    private fun getSecondsAgo(time: Long): String {
        val seconds = ceil((time / 1000).toDouble()).toInt()
        val decimal = seconds % 10
        return if (2 <= decimal && 4 >= decimal) {
            SelneVioApp.instance.resources.getString(R.string.seconds_2_4_ago, seconds.toString())
        } else {
            SelneVioApp.instance.resources.getString(R.string.seconds_ago, seconds.toString())
        }
    }

    /**
     * Exactly one minute is singular; counts ending in 2 to 4, except 12 to 14, use the few form,
     * so 22 uses it while 13 and 21 use the general form.
     */
    private fun getMinutesAgo(time: Long): String {
        val minute = ceil((time / CalendarUtils.MINUTE_MILLISEC).toDouble()).toInt()
        val decimal = minute % 10
        return if (minute == 1) {
            SelneVioApp.instance.resources.getString(R.string.minute_ago, minute.toString())
        } else if (2 <= decimal && 4 >= decimal && minute % 100 !in 12..14) {
            SelneVioApp.instance.resources.getString(R.string.minutes_2_4_ago, minute.toString())
        } else {
            SelneVioApp.instance.resources.getString(R.string.minutes_ago, minute.toString())
        }
    }

    /**
     * Same plural rule as getMinutesAgo, for hours.
     */
    private fun getHoursAgo(time: Long): String {
        val hour = ceil((time / CalendarUtils.HOUR_MILLISEC).toDouble()).toInt()
        val decimal = hour % 10
        return if (hour == 1) {
            SelneVioApp.instance.resources.getString(R.string.hour_ago, hour.toString())
        } else if (2 <= decimal && 4 >= decimal && hour % 100 !in 12..14) {
            SelneVioApp.instance.resources.getString(R.string.hours_2_4_ago, hour.toString())
        } else {
            SelneVioApp.instance.resources.getString(R.string.hours_ago, hour.toString())
        }
    }

    /**
     * Unlike minutes and hours, any count ending in 1 except 11 is singular, so 21 days uses the
     * singular string.
     */
    private fun getDaysAgo(time: Long): String {
        val day = ceil((time / CalendarUtils.DAY_MILLISEC).toDouble()).toInt()
        val decimal = day % 10
        return if (decimal == 1 && day % 100 != 11) {
            SelneVioApp.instance.resources.getString(R.string.day_ago, day.toString())
        } else if (2 <= decimal && 4 >= decimal && day % 100 !in 12..14) {
            SelneVioApp.instance.resources.getString(R.string.days_2_4_ago, day.toString())
        } else {
            SelneVioApp.instance.resources.getString(R.string.days_ago, day.toString())
        }
    }

    /**
     * Counts ending in 0 or 1 show as one week, 2 to 4 show the count, and higher endings show as
     * one month.
     */
    private fun getWeeksAgo(time: Long): String {
        val week = ceil((time / CalendarUtils.WEEK_MILLISEC).toDouble()).toInt()
        val decimal = week % 10
        return if (decimal in 0..1) {
            SelneVioApp.instance.resources.getString(R.string.week_ago, "1")
        } else if (2 <= decimal && 4 >= decimal) {
            SelneVioApp.instance.resources.getString(R.string.weeks_2_4_ago, week.toString())
        } else {
            SelneVioApp.instance.resources.getString(R.string.month_ago, "1")
        }
    }

    /**
     * Same plural rule as getDaysAgo, for months.
     */
    private fun getMonthsAgo(time: Long): String {
        val month = ceil((time / CalendarUtils.MONTH_MILLISEC).toDouble()).toInt()
        val decimal = month % 10
        return if (decimal == 1 && month % 100 != 11) {
            SelneVioApp.instance.resources.getString(R.string.month_ago, month.toString())
        } else if (2 <= decimal && 4 >= decimal && month % 100 !in 12..14) {
            SelneVioApp.instance.resources.getString(R.string.months_2_4_ago, month.toString())
        } else {
            SelneVioApp.instance.resources.getString(R.string.months_ago, month.toString())
        }
    }

    /**
     * Exactly one year uses a string without a count; other counts follow the minutes rule.
     */
    private fun getYearsAgo(time: Long): String {
        val year = ceil((time / CalendarUtils.YEAR_MILLISEC).toDouble()).toInt()
        val decimal = year % 10
        return if (year == 1) {
            SelneVioApp.instance.resources.getString(R.string.year_ago)
        } else if (2 <= decimal && 4 >= decimal && year % 100 !in 12..14) {
            SelneVioApp.instance.resources.getString(R.string.years_2_4_ago, year.toString())
        } else {
            SelneVioApp.instance.resources.getString(R.string.years_ago, year.toString())
        }
    }

    // The other forms of the members above, as their callers use them.
    val currencySymbol: String @JvmName("currencySymbolValue") get() = getCurrencySymbol()

    /**
     * The Number overloads convert to Double and reuse the Double versions, so Int and Float
     * callers get identical output.
     */
    fun currencyAmount(value: Number, currency: String) = currencyAmount(value.toDouble(), currency)

    fun number(value: Number, accuracy: Int, isLocale: Boolean = true) = number(value.toDouble(), accuracy, isLocale)

    /**
     * Forwards to Company's own price method so callers can go through Formatter.
     */
    fun companyPrice(company: Company) = company.companyPrice()

    fun companyCustomPrice(company: Company) = company.userPrice()

    fun currentPrice(company: Company) = company.currentPrice()

    /**
     * Empty when the company is missing from the cache.
     */
    fun companyIsin(companyId: Int) = DataCache.getCompanyById(companyId)?.isin ?: ""

    fun companyType(companyId: Int) = assetTypeToString(companyId)

    /**
     * Relies on CompanyType and AssetType sharing constant names; AssetType.valueOf throws
     * IllegalArgumentException for a name it lacks.
     */
    fun companyType(type: CompanyType) = assetTypeToString(AssetType.valueOf(type.name))

    fun getCountNumbersAfterDot(value: Double) = value.getNumbersAfterDot()
}
