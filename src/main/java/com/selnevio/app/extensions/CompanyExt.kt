/*
 * Picks a company's currency and price from DataCache and Settings. Price getters read either the
 * market map prices or the user map userPrices, keyed by currency code, and return 0.0 when the
 * key is missing. Whether userPrices wins depends on isCustom and Settings.isMarketPrice(), and
 * each function checks these in its own way.
 */
package com.selnevio.app.extensions

import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.AssetType
import com.selnevio.app.data.Company
import com.selnevio.app.utils.Settings

fun Company.isPriceChanged() : Boolean{
    return if (isCustom == true) true else hasUserPrices
}

/**
 * The currency is chosen in this order: the asset's own setting, then the portfolio currency, then
 * baseCurrency, or the user currency for assets of type CURRENCY.
 */
fun Company.getCurrency(portfolioId: Int = DataCache.currentPortfolioId) : String{
    val asset = DataCache.getAssetById(id)
    val portfolioCurrency = Settings.getPortfolioCurrency(portfolioId)
    return    if (asset != null && asset.settings?.currency != null){
                    asset.settings!!.currency!!
              }else
                if (portfolioCurrency == null){
                    if (type != AssetType.CURRENCY) baseCurrency else Settings.getUserCurrency(portfolioId)
                }else{
                    portfolioCurrency
                }
}

fun Company.companyPrice() : Double {
    if (!Settings.isMarketPrice()) {
        return userPrice()
    }
    if (isCustom == true) {
        return userPrice()
    }
    return prices[getCurrency()] ?: 0.0
}

fun Company.companyCurrencyPrice(currency: String) : Double {
    if (!Settings.isMarketPrice()) {
        return userPrice(currency)
    }
    if (isCustom == true) {
        return userPrice(currency)
    }
    return prices[currency] ?: 0.0
}

/**
 * Always reads the RUB entry: from userPrices when market prices are off, otherwise from prices,
 * whatever isCustom is.
 */
fun Company.companyPriceForPercent() : Double {
    if (!Settings.isMarketPrice()) {
        return userPrices["RUB"] ?: 0.0
    }
    if (isCustom == true) {
        return prices["RUB"] ?: 0.0
    }
    return prices["RUB"] ?: 0.0
}

/**
 * Unlike currentPrice, this ignores Settings.isMarketPrice(), so only isCustom selects user
 * prices.
 */
fun Company.currentCompanyPrice(currency : String = getCurrency()) : Double {
    if (isCustom == true) {
        return userPrice(currency)
    }
    return prices[currency] ?: 0.0
}

fun Company.marketPrice(currency : String = getCurrency()) : Double {
    return prices[currency]?:0.0
}

fun Company.currentPrice(portfolioId: Int = DataCache.currentPortfolioId, currency : String = getCurrency(portfolioId)) : Double{

    if (isCustom == true) {
        return userPrice(currency)
    }

    if (!Settings.isMarketPrice()){
        return userPrice(currency)
    }
    return prices[currency] ?: 0.0
}

fun Company.userPrice(currency: String = getCurrency()) : Double{
    return userPrices[currency] ?:  0.0
}

/**
 * The price the user set for the company (its custom price).
 */
fun companyCustomPrice(company: Company) = company.userPrice()

fun companyCurrency(company: Company) = company.getCurrency()
