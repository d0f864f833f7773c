/*
 * One dashboard row whose amount and percent are computed live from cached holdings when a company
 * other than "Gold" is attached. Otherwise they come from the stored _amount and _percent. The
 * property forms at the end go through the same two getters.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import com.selnevio.app.extensions.companyCurrencyPrice
import com.selnevio.app.extensions.companyPriceForPercent
import com.selnevio.app.extensions.getCurrency
import com.selnevio.app.utils.Formatter

data class DashboardItem(
    var name: String,
    var _amount: String,
    var _percent: Double,
    val firstColor: Int,
    val company: Company? = null,
    val assetList: MutableList<DashboardAsset> = mutableListOf(),
    val secondColor: Int? = null,
    val max: Double? = null
) {
    fun getAmount(): String {
        if (company != null && company.name != "Gold") {
            // The amount is the company's price in its own currency times the cached holding
            // count, then formatted with the company for display.
            return Formatter.amount(
                company.companyCurrencyPrice(company.getCurrency()) *
                        DataCache.getCompanyCountById(company.id),
                company
            )
        }
        return _amount
    }

    fun getPercent(): Double {
        if (company != null && company.name != "Gold") {
            // The percent figure is the company's price-for-percent value times the same cached
            // count.
            return company.companyPriceForPercent() *
                    DataCache.getCompanyCountById(company.id)
        }

        return _percent
    }

    // Property forms of the getters above, as the adapters read them.
    val amount: String @JvmName("amountValue") get() = getAmount()
    /**
     * The JvmName annotations give these property getters other JVM names, because the default
     * names getAmount and getPercent would clash with the explicit methods.
     */
    val percent: Double @JvmName("percentValue") get() = getPercent()
}
