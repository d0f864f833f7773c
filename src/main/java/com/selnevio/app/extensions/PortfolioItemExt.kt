/*
 * Extension functions on PortfolioItem that compute a holding's dividend yield, its tax percent,
 * whether tax applies, and a value for sorting. Yield starts from data.yield and is rescaled by
 * market price over user price when market prices are off or the item is custom, then cut by a tax
 * percent. In a TOTAL portfolio, the tax functions scan the portfolios shown in the total for
 * holdings with the same companyId, and write portfolioPercent and hasFee onto those holdings, so
 * these calls change cached objects.
 */
package com.selnevio.app.extensions

import com.selnevio.app.data.DataCache
import com.selnevio.app.data.DataCache.PortfolioType
import com.selnevio.app.data.PortfolioItem
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import kotlin.math.abs
import kotlin.math.roundToInt

fun PortfolioItem.yieldByPortfolioId(
    portfolioId: Int = DataCache.getCurrentPortfolioId()
): Double {
    // A zero price on either side returns 0.0, which also guards the division below.
    return if (data.userPrice() != 0.0 && data.marketPrice() != 0.0) {
        // abs drops the sign of the stored yield. Example: market 120, user 100, yield 5 gives
        // 6.0.
        var `yield` = if (!Settings.isMarketPrice || data.isCustom == true) data.marketPrice() * abs(data.yield) / data.userPrice()
        else abs(data.yield)

        if (Settings.isTaxes(portfolioId)) {
            val hasFee = Formatter.hasFee(companyId)
            if (hasFee) {
                // Example: a tax of 13 multiplies the yield by 0.87.
                `yield` *= (100.0 - Settings.getPercentTaxes(portfolioId)) / 100.0
            }
        }

        `yield`
    } else 0.0
}

private fun PortfolioItem.getFeePercent(
    portfolioId: Int = DataCache.getCurrentPortfolioId()
): Int {
    // The item's own feePercent wins over the portfolio's tax percent.
    return settings?.feePercent ?: Settings.getPercentTaxes(portfolioId)
}

fun PortfolioItem.getPercentTax(): Int {
    // Returns 0 when taxes are off or Formatter.hasFee reports no fee for this company.
    if (!Settings.isTaxes() || !Formatter.hasFee(companyId)) return 0

    return if (DataCache.getCurrentPortfolio().type == PortfolioType.TOTAL) {
        val items = ArrayList<PortfolioItem>()
        val portfolios = DataCache.getAllPortfolios()
            .filter {
                it.settings?.showInTotal == true
                        && !it.isTotal
            }

        portfolios.forEach { portfolio ->
            portfolio.assets.forEach { item ->
                if (companyId == item.companyId &&
                    portfolio.type != PortfolioType.TOTAL &&
                    Settings.isTaxes(portfolio.id)
                ) {
                    val hasFee = portfolio.settings?.hasFee ?: false
                    // The percent comes from the matched holding's settings and that portfolio's
                    // id, not from the receiver.
                    val feePercent = item.getFeePercent(portfolioId = portfolio.id)

                    // These assignments stay on the holdings reached through DataCache after the
                    // call returns.
                    item.portfolioPercent = feePercent
                    item.hasFee = hasFee

                    if (hasFee) {
                        items.add(item)
                    }
                }
            }
        }

        // With one fee-bearing holding, its percent is used directly. With none, the else branch
        // computes 0/0.
        if (items.size == 1) {
            if (items.first().hasFee == true) {
                items[0].portfolioPercent ?: 0
            } else 0
        } else {
            var sumPortfolios = 0.0
            var sumMain = 0.0

            // Tax percent averaged over the portfolios, weighted by each holding's dividend amount
            items.forEach {
                // A missing percent counts as 1.
                val percent = it.portfolioPercent ?: 1

                sumMain += it.data.companyPrice() * it.count / 100 * it.data.yield
                // Example: A has price 100, count 10, yield 5, so 50, and at 13% gives 6.5. B has
                // price 200, count 5, yield 4, so 40, and at 30% gives 12. That is 18.5/90*100 =
                // 20.56, which rounds to 21.
                sumPortfolios += it.data.companyPrice() * it.count / 100 * it.data.yield / 100 * percent
            }

            val result = sumPortfolios / sumMain * 100

            // NaN arises when no holdings matched or their dividend total is zero.
            if (result.isNaN()) 0 else result.roundToInt()
        }
    } else {
        getFeePercent()
    }
}

fun PortfolioItem.isTax(): Boolean {
    if (!Settings.isTaxes()) return false

    return if (DataCache.getCurrentPortfolio().type == PortfolioType.TOTAL) {
        var tax = false
        val items = ArrayList<PortfolioItem>()
        DataCache.getProfile().portfolios
            .filter { it.settings?.showInTotal == true }
            .forEach { portfolio ->
                portfolio.assets.forEach { item ->
                    if (companyId == item.companyId &&
                        portfolio.type != PortfolioType.TOTAL
                    ) {
                        val hasFee = portfolio.settings?.hasFee ?: false
                        // Uses the receiver's percent with the current portfolio id, so every
                        // matched holding gets the same value.
                        val feePercent = getFeePercent()

                        item.portfolioPercent = feePercent
                        item.hasFee = hasFee

                        items.add(item)
                    }
                }
            }

        // The result is true if any matched holding's portfolio has hasFee. It stays false when
        // nothing matched.
        if (items.size == 1) {
            tax = items.first().hasFee ?: false
        } else if (items.isNotEmpty()) {
            items.forEach {
                if (it.hasFee == true) {
                    tax = true
                    return@forEach
                }
            }
        }

        tax
    } else {
        Settings.isTaxes()
    }
}

/**
 * Same calculation as yieldByPortfolioId, but it uses a percent from the caller and the global
 * taxes flag.
 */
fun PortfolioItem.`yield`(tax: Int): Double {
    return if (data.userPrice() != 0.0 && data.marketPrice() != 0.0) {
        var `yield` = if (!Settings.isMarketPrice || data.isCustom == true) data.marketPrice() * abs(data.yield) / data.userPrice()
        else abs(data.yield)

        if (Settings.isTaxes()) {
            val hasFee = Formatter.hasFee(companyId)
            if (hasFee) {
                `yield` *= (100.0 - tax) / 100.0
            }
        }

        `yield`
    } else 0.0
}

fun PortfolioItem.fullSizeForSort(): Double {
    // A missing RUB price counts as 1.0, so the result falls back to count.
    val userPriceRUB = data.userPrices["RUB"] ?: 1.0
    val marketPriceRUB = data.prices["RUB"] ?: 1.0

    // Custom items, and the non-market-price setting, use the user's RUB price.
    return if (data.isCustom == true) {
        userPriceRUB * count
    } else if (!Settings.isMarketPrice) userPriceRUB * count
    else marketPriceRUB * count
}
