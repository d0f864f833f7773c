/*
 * Builds a fixed catalogue of billing products and exposes each one both as a named property and
 * through a map keyed by product id. Each product is a Premium with an id, a BillingClient
 * subscription or one-time-purchase type, and a month, year or unlimited plan kind. init() must
 * run before anything else, because every named property is lateinit and is only assigned there;
 * reading one earlier throws UninitializedPropertyAccessException. The other functions read prices
 * from those objects to fill TextViews from string resources, compute discount percentages and
 * look up prices by id, while isMonthPremium and isYearPremium read the active subscription list
 * held in DataCache.
 */
package com.selnevio.app.utils

import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.extensions.spanText
import java.util.Locale
import kotlin.math.ceil

object PremiumProducts {

    /**
     * Named handles for callers that need one specific product; each is the same object that
     * init() stores in products under its id, except for premium, whose id is later reused by
     * premium150.
     */
    lateinit var premium: Premium
    lateinit var premiumPromo: Premium

    lateinit var premium490: Premium
    lateinit var premium4900: Premium
    lateinit var premiumBlackFriday: Premium


    lateinit var premium1500: Premium
    lateinit var premium150: Premium
    lateinit var premiumYearWithoutTrial: Premium
    lateinit var premium3999YearSale: Premium
    lateinit var premium900YearSale: Premium
    lateinit var premiumYearBlackFriday: Premium
    lateinit var subsPremiumYear: Premium


    lateinit var prem100promo: Premium
    lateinit var prem299promo: Premium
    lateinit var prem750promo: Premium

    lateinit var prem100: Premium
    lateinit var premium4900withoutTrial: Premium
    lateinit var premiumUnlimited12k: Premium

    lateinit var premium490withoutTrial: Premium
    lateinit var premiumYearSale: Premium
    lateinit var premium1500withoutTrial: Premium
    lateinit var prem299: Premium
    lateinit var prem299withoutTrial: Premium
    lateinit var prem1999: Premium
    lateinit var prem5999: Premium
    lateinit var prem750: Premium

    lateinit var premYear4999: Premium
    lateinit var premYear4999withoutTrial: Premium
    lateinit var premiumUnlimited5000: Premium
    lateinit var premiumUnlimited3_5k: Premium

    lateinit var premiumUnlimited: Premium


    lateinit var premiumUnlimitBlackFriday: Premium

    /**
     * Lookup table from product id to Premium, filled only by init(); calling init() again
     * replaces every entry with new objects rather than adding duplicates.
     */
    val products = mutableMapOf<String, Premium>()


    /**
     * Pairs each id with a BillingClient type: SUBS for every month and year plan, INAPP for every
     * unlimited one.
     */
    fun init() {

        // The id premium_150 is registered again further down for premium150, so after init() the
        // map entry under this id holds that later object, not the one assigned to premium.
        premium = Premium("premium_150", BillingClient.SkuType.SUBS, Premium.PremiumType.MONTH)
        products["premium_150"] = premium

        premiumPromo = Premium("premium_promo_150", BillingClient.SkuType.SUBS, Premium.PremiumType.MONTH)
        products["premium_promo_150"] = premiumPromo

        subsPremiumYear = Premium("premium_year_fix", BillingClient.SkuType.SUBS, Premium.PremiumType.YEAR)
        products["premium_year_fix"] = subsPremiumYear

        premiumYearWithoutTrial = Premium("premium_year_without_trial", BillingClient.SkuType.SUBS, Premium.PremiumType.YEAR)
        products["premium_year_without_trial"] = premiumYearWithoutTrial

        premiumUnlimited = Premium("unlimit_premium", BillingClient.SkuType.INAPP, Premium.PremiumType.UNLIMITED)
        products["unlimit_premium"] = premiumUnlimited

        premiumYearSale = Premium("premium_year_sale", BillingClient.SkuType.SUBS, Premium.PremiumType.YEAR)
        products["premium_year_sale"] = premiumYearSale

        premiumBlackFriday = Premium("premium_black_friday", BillingClient.SkuType.SUBS, Premium.PremiumType.MONTH)
        products["premium_black_friday"] = premiumBlackFriday

        premiumYearBlackFriday = Premium("premium_year_black_friday", BillingClient.SkuType.SUBS, Premium.PremiumType.YEAR)
        products["premium_year_black_friday"] = premiumYearBlackFriday

        premiumUnlimitBlackFriday = Premium("unlimit_premium_black_friday", BillingClient.SkuType.INAPP, Premium.PremiumType.UNLIMITED)
        products["unlimit_premium_black_friday"] = premiumUnlimitBlackFriday

        prem299 = Premium("premium_299", BillingClient.SkuType.SUBS, Premium.PremiumType.MONTH)
        products["premium_299"] = prem299

        prem299withoutTrial = Premium("premium_without_trial_299", BillingClient.SkuType.SUBS, Premium.PremiumType.MONTH)
        products["premium_without_trial_299"] = prem299withoutTrial

        prem299promo = Premium("premium_promo_299", BillingClient.SkuType.SUBS, Premium.PremiumType.MONTH)
        products["premium_promo_299"] = prem299promo

        prem1999 = Premium("premium_year_1999", BillingClient.SkuType.SUBS, Premium.PremiumType.YEAR)
        products["premium_year_1999"] = prem1999

        prem5999 = Premium("unlimit_premium_5999", BillingClient.SkuType.INAPP, Premium.PremiumType.UNLIMITED)
        products["unlimit_premium_5999"] = prem5999


        prem750 = Premium("month_premium_750", BillingClient.SkuType.SUBS, Premium.PremiumType.MONTH)
        products["month_premium_750"] = prem750

        prem750promo = Premium("premium_promo_750", BillingClient.SkuType.SUBS, Premium.PremiumType.MONTH)
        products["premium_promo_750"] = prem750promo

        premYear4999 = Premium("year_premium_4999", BillingClient.SkuType.SUBS, Premium.PremiumType.YEAR)
        products["year_premium_4999"] = premYear4999

        premYear4999withoutTrial = Premium("year_premium_4999_without_trial", BillingClient.SkuType.SUBS, Premium.PremiumType.YEAR)
        products["year_premium_4999_without_trial"] = premYear4999withoutTrial


        premium3999YearSale = Premium("year_premium_3999_sale", BillingClient.SkuType.SUBS, Premium.PremiumType.YEAR)
        products["year_premium_3999_sale"] = premium3999YearSale


        premiumUnlimited12k = Premium("unlimit_premium_12000", BillingClient.SkuType.INAPP, Premium.PremiumType.UNLIMITED)
        products["unlimit_premium_12000"] = premiumUnlimited12k

        premiumUnlimited3_5k = Premium("unlimit_premium_3500", BillingClient.SkuType.INAPP, Premium.PremiumType.UNLIMITED)
        products["unlimit_premium_3500"] = premiumUnlimited3_5k


        prem100 = Premium("month_premium_100", BillingClient.SkuType.SUBS, Premium.PremiumType.MONTH)
        products["month_premium_100"] = prem100

        prem100promo = Premium("premium_promo_100", BillingClient.SkuType.SUBS, Premium.PremiumType.MONTH)
        products["premium_promo_100"] = prem100promo


        premium900YearSale = Premium("premium_year_sale_900", BillingClient.SkuType.SUBS, Premium.PremiumType.YEAR)
        products["premium_year_sale_900"] = premium900YearSale

        // Overwrites the premium_150 map entry set at the top of init(); priceBySku("premium_150")
        // therefore reads this object's price.
        premium150 = Premium("premium_150", BillingClient.SkuType.SUBS, Premium.PremiumType.MONTH)
        products["premium_150"] = premium150


        premium1500 = Premium("premium_year_1500", BillingClient.SkuType.SUBS, Premium.PremiumType.YEAR)
        products["premium_year_1500"] = premium1500

        premium1500withoutTrial = Premium("premium_year_1500_without_trial", BillingClient.SkuType.SUBS, Premium.PremiumType.YEAR)
        products["premium_year_1500_without_trial"] = premium1500withoutTrial

        premiumUnlimited5000 = Premium("unlimit_premium_5000", BillingClient.SkuType.INAPP, Premium.PremiumType.UNLIMITED)
        products["unlimit_premium_5000"] = premiumUnlimited5000


        premium490 = Premium("month_premium_490", BillingClient.SkuType.SUBS, Premium.PremiumType.MONTH)
        products["month_premium_490"] = premium490

        premium490withoutTrial = Premium("month_premium_490_wt", BillingClient.SkuType.SUBS, Premium.PremiumType.MONTH)
        products["month_premium_490_wt"] = premium490withoutTrial

        premium4900 = Premium("premium_year_4900", BillingClient.SkuType.SUBS, Premium.PremiumType.YEAR)
        products["premium_year_4900"] = premium4900

        premium4900withoutTrial = Premium("premium_year_4900_wt", BillingClient.SkuType.SUBS, Premium.PremiumType.YEAR)
        products["premium_year_4900_wt"] = premium4900withoutTrial


    }


    /**
     * Does nothing while the monthly product has no price; otherwise Settings.isPromoActivated()
     * picks the promo or the sale trial template, which gets an empty string as its first format
     * argument and the price as its second.
     */
    fun setTextForMonth(view: TextView, month: Premium) {
        month.premiumPrice?.let { price ->

            val text = if (Settings.isPromoActivated()) R.string.days_promo_trial else R.string.days_trial_month_sale
            view.text = SelneVioApp.instance.getString(text, "", price)
        }
    }


    /**
     * Only firstPriceYear reaches the template, placed as its second format argument after an
     * empty string.
     */
    fun setTextForYear(view: TextView, firstPriceYear: String, secondPriceYear: String) {
        view.text = SelneVioApp.instance.getString(R.string.days_trial_year_sale, "", firstPriceYear)
    }

    /**
     * The template gets the second price first and the first price second; the resulting text and
     * the second price are then handed to spanText.
     */
    fun setTextForUnlimit(view: TextView, firstPriceUnlimited: String, secondPriceUnlimited: String) {
        val text = SelneVioApp.instance.getString(R.string.unlimited_premium_sale, secondPriceUnlimited, firstPriceUnlimited)
        view.text = spanText(text, secondPriceUnlimited)
    }


    /**
     * Spreads the yearly price over twelve months, rounded up to a whole unit, and compares it
     * with twelve monthly payments. Example: year 1200, month 150 gives ceil(100) = 100, shown as
     * "100.00 <currency> ", and ceil(100 − 100·1200/1800) = ceil(33.33) = 34, so the template
     * receives that price text and "34". The currency always comes from premium, whatever product
     * the prices belong to.
     */
    fun getTextForPercentForYear(priceYearInDouble: Double, priceMonthInDouble: Double): String {
        val monthPriceForYear = ceil(priceYearInDouble / 12)
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale; the
        // trailing space is part of the text given to the template.
        val formatPrice =
            StringBuilder().append(String.format(Locale.ROOT, "%.2f", monthPriceForYear)).append(' ').append(premium.currency).append(' ').toString()
        val ceil = ceil(100 - (100 * (priceYearInDouble.div(priceMonthInDouble * 12)))).toInt()
        return String.format(SelneVioApp.instance.getString(R.string.sale_text_year), formatPrice, ceil.toString())
    }


    /**
     * Returns by how many percent purchase1 is cheaper than purchase2, rounded up. Example: 149
     * against 299 gives ceil((1 − 0.4983)·100) = ceil(50.17) = 51. A missing price counts as 1.0,
     * so two missing prices give 0, and when purchase1 costs more than purchase2 the result is
     * negative, e.g. 200 against 100 gives −100.
     */
    fun getPercent(purchase1: Premium, purchase2: Premium): Int {

        val purcheses2PriceToDouble = purchase2.premiumPriceToDouble ?: 1.toDouble()
        val purcheses1PriceToDouble = purchase1.premiumPriceToDouble ?: 1.toDouble()

        return ceil((1 - purcheses1PriceToDouble.div(purcheses2PriceToDouble)) * 100).toInt()

    }

    /**
     * Only the first MONTHLY entry in DataCache.activeSubscriptionsType is checked; with no such
     * entry the result is false, otherwise that entry's active flag decides.
     */
    val isMonthPremium: Boolean
        get() = DataCache.activeSubscriptionsType.find { it.type == Enums.PremiumType.MONTHLY }?.active
            ?: false


    /**
     * Same rule as isMonthPremium, applied to the first YEARLY entry.
     */
    val isYearPremium: Boolean
        get() = DataCache.activeSubscriptionsType.find { it.type == Enums.PremiumType.YEARLY }?.active
            ?: false

    /**
     * An unknown id and a product without a price both yield an empty string, so callers cannot
     * tell the two cases apart from the result.
     */
    fun priceBySku(sku: String): String =
        products[sku]?.premiumPrice
            ?: ""


    /**
     * True when either the object held in premium or premium_year_fix has a null or empty price;
     * call only after init(), since both properties are lateinit.
     */
    fun isErrorInit(): Boolean =
        (premium.premiumPrice.isNullOrEmpty() || subsPremiumYear.premiumPrice.isNullOrEmpty())

}
