/*
 * Models one asset with its prices, user price overrides and payments, and derives its display
 * currency from the market and stored settings.
 */
package com.selnevio.app.data

import com.selnevio.app.utils.Settings
import com.google.gson.annotations.SerializedName

data class Company(
    val code: String,
    val baseCurrency: String,
    @SerializedName("companyCode") val companyCode: String?,
    val isin: String?,
    val hasFutureDividends: Boolean, val hasUserPrices: Boolean, val id: Int, val market: String, val matDate: Long,
    val name: String,
    val nominal: Double?,

    val prices: Map<String, Double>,

    var userPrices: MutableMap<String, Double>,


    val type: AssetType,
    val yield: Double,
    val yearYield: Double?,

    val hasFee: Boolean,
    val creditQuality: String?,
    val isCustom: Boolean?,
    val payments: Map<Long, Double>?,
    val sector: String?,
    val sectorData: SectorData?

)

val Company.currency: String get() = when {
    /**
     * RU assets stay in RUB only while the portfolio currency is RUB; otherwise the user currency
     * applies.
     */
    Settings.getPortfolioCurrency() == "RUB" && this.market == "RU" -> "RUB"
    /**
     * WW assets always report USD, whatever either setting holds.
     */
    this.market == "WW" -> "USD"
    else -> Settings.getUserCurrency()
}
