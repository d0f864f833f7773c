/*
 * Holds one screener's filter criteria, with the optional yield, price, sector, name and
 * payment-month fields defaulting to null. It also checks whether the chosen sort fits the asset
 * type.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.Enums
import com.selnevio.app.fragments.AssetFilterType
import com.selnevio.app.fragments.ExchangeFilterType

import java.util.ArrayList

data class Screener(
    val type: AssetFilterType,
    val market: ExchangeFilterType,
    val yieldTo: Double? = null,
    val yieldFrom: Double? = null,
    val priceTo: Double? = null,
    val priceFrom: Double? = null,
    val sectorList: ArrayList<Int>? = null,
    val name: String? = null,
    val isIsin: Boolean? = null,
    var paymentMonth: Long? = null
) {
    // Sorting by rating or maturity date only makes sense for bonds
    fun isNotCorrectFilter(): Boolean {
        // True only when the shared current screener is not for bonds and the shared sort type is
        // rating or maturity date. This instance's own fields are never read.
        return com.selnevio.app.utils.Settings.currentScreener.type != AssetFilterType.BOND && (com.selnevio.app.utils.Settings.sortType == Enums.SortCompaniesType.RATING || com.selnevio.app.utils.Settings.sortType == Enums.SortCompaniesType.MAT_DATE)
    }

    /**
     * JvmName keeps this getter's JVM signature from clashing with the function above.
     */
    val isNotCorrectFilter: Boolean @JvmName("isNotCorrectFilterValue") get() = isNotCorrectFilter()
}
