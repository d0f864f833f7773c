/*
 * Derives an asset's dividend yield, yearly yield, tax percent and sort size from its price data
 * and the app settings. A yield is rescaled from market price to the user's price unless
 * market-price mode is on for a non-custom asset, then cut by a tax percent. For a total
 * portfolio, the tax percent is averaged over the company's holdings in the portfolios it
 * includes, and this writes portfolioPercent and hasFee onto those holdings.
 */
@file:JvmName("AssetExtKt")

package com.selnevio.app.extensions

import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.Asset
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import kotlin.math.roundToInt

/**
 * A zero price on either side gives 0 instead of dividing by zero. Example: market price 200,
 * yield 5 and user price 100 give 10.
 */
fun Asset.yieldByPortfolioId(id: Int = DataCache.currentPortfolioId) : Double {
	if (data.userPrice() == 0.0 || data.marketPrice() == 0.0) return 0.0

	var yield = if (!Settings.isMarketPrice || data.isCustom == true) data.marketPrice() * data.yield / data.userPrice() else data.yield
	// The reduction uses the asset's tax percent (its own, else the portfolio's): 13 turns 10 into 8.7.
	getPercentTax(id).let { if (it > 0) yield *= (100 - it) / 100.0 }
	return yield
}

private fun Asset.getFeePercent(id: Int = DataCache.currentPortfolioId) : Int {
	return this.settings?.feePercent ?: Settings.getPercentTaxes(id)
}

/**
 * Returns 0 when taxes are off for the portfolio or the company has no fee. A non-total portfolio
 * uses the asset's own percent, else the portfolio's.
 */
fun Asset.getPercentTax(id: Int = DataCache.currentPortfolioId) : Int {
	if (!Settings.isTaxes(id) || !Formatter.hasFee(companyId)) return 0

	if (DataCache.getPortfolioById(id).type == Enums.PortfolioType.TOTAL){
		val assets = mutableListOf<Asset>()

		for (p in DataCache.getAllPortfolios().filter { it.getSettings()?.showInTotal == true && !it.isTotalOrBroker() }){
			var a = p.assets.filter { companyId == it.companyId }
			a.forEach {
				if (companyId == it.companyId && p.type != Enums.PortfolioType.TOTAL && Settings.isTaxes(p.id)){
					it.portfolioPercent = it.getFeePercent(p.id)
					it.hasFee = p.getSettings()?.hasFee == true

					if(it.hasFee == true) assets.add(it)
				}
			}
		}

		// A single fee-bearing holding uses its own percent directly.
		if (assets.count() == 1) return if (assets.first().hasFee == true) assets[0].portfolioPercent ?: 0 else 0

		var divMarketPrice = .0
		var divNominalPrice = .0

		// Tax percent weighted by each holding's dividend amount
		for (a in assets) {
			val percent = a.portfolioPercent ?: 1
			divNominalPrice += a.data.companyPrice() * a.count.toDouble() / 100 * a.data.yield
			val divMarketSumm = a.data.companyPrice() * a.count.toDouble() / 100 * a.data.yield
			divMarketPrice += divMarketSumm / 100 * percent
		}

		// Example: dividend sums of 100 at 13% and 300 at 0% give 13 / 400 * 100 = 3.25, rounded
		// to 3. With no holdings this is 0/0, which is NaN and returns 0.
		val yield = divMarketPrice / divNominalPrice * 100
		return if (yield.isNaN()) 0 else yield.roundToInt()
	}

	return getFeePercent(id)
}

val Asset.isTax
	get() : Boolean {
		if (!Settings.isTaxes()) return false
		var has = false

		// In a total portfolio the result is true if any same-company holding in a portfolio shown
		// in totals has hasFee set. For other portfolio types, taxes being on is enough.
		if (DataCache.currentPortfolio.type == Enums.PortfolioType.TOTAL){
			val assets = mutableListOf<Asset>()

			for (p in DataCache.profile.portfolios.filter { it.getSettings()?.showInTotal == true }){
				var a = p.assets.filter { companyId == it.companyId }
				a.forEach {
					if (companyId == it.companyId && p.type != Enums.PortfolioType.TOTAL){
						// Takes the current portfolio's percent, not p's.
						it.portfolioPercent = getFeePercent()
						it.hasFee = p.getSettings()?.hasFee == true
						assets.add(it)
					}
				}
			}

			if (assets.count() == 1) {
				has = assets.first().hasFee == true
			} else {
				if (assets.isNotEmpty()) {
					val iterator = assets.iterator()
					while (iterator.hasNext()) {
						if (iterator.next().hasFee == true) {
							has = true
							break
						}
					}
				}
			}
		} else {
			has = Settings.isTaxes()
		}

		return has
	}

/**
 * Same rescaling as yieldByPortfolioId, but with a tax percent supplied by the caller, gated by
 * the global tax setting.
 */
fun Asset.yield(tax: Int) : Double {
	if (data.userPrice() == 0.0 || data.marketPrice() == 0.0) return 0.0

	var yield = if (!Settings.isMarketPrice || data.isCustom == true) data.marketPrice() * data.yield / data.userPrice() else data.yield
	if (Settings.isTaxes() && Formatter.hasFee(companyId)) yield *= (100 - tax) / 100.0
	return yield
}

fun Asset.yearYield(tax: Int) : Double {
	// A missing yearly yield, or a zero price, gives 0.
	if (data.yearYield == null) return 0.0

	var yearYield = data.yearYield as Double
	if (data.userPrice() == 0.0 || data.marketPrice() == 0.0) return 0.0
	yearYield = if (!Settings.isMarketPrice || data.isCustom == true) data.marketPrice() * yearYield / data.userPrice() else yearYield
	if (Settings.isTaxes() && Formatter.hasFee(companyId)) yearYield *= (100 - tax) / 100.0
	return yearYield
}

fun Asset.fullSizeForSort() : Double {
	// RUB price times count. A missing price counts as 1.0, so the size falls back to the count.
	return if (data.isCustom == true) (data.userPrices["RUB"] ?: 1.0) * count.toDouble()
	else if (!Settings.isMarketPrice) (data.userPrices["RUB"] ?: 1.0) * count.toDouble()
	else (data.prices["RUB"] ?: 1.0) * count.toDouble()
}

fun Asset.getCurrency(): String? {
	return this.settings?.currency
}

/**
 * The JVM name differs so that this getter does not clash with getCurrency().
 */
val Asset.currency: String? @JvmName("currencyValue") get() = getCurrency()
