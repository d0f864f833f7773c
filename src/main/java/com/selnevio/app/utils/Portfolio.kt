/*
 * Keeps the user's holdings as a map keyed by company id held in Settings, and mirrors every
 * change into DataCache before pushing the current portfolio through DataCache.updatePortfolio.
 * Server calls are enqueued, and most act only on a non-null response, merging results through
 * setPortfolioItem, which ends in setPortfolio. getPortfolio asserts Settings.portfolio is
 * non-null, so it must be set first, as checkPortfolio does from a profile. Removals also maintain
 * the Settings remove list used when premium is not purchased.
 */
package com.selnevio.app.utils

import com.selnevio.app.SelneVioApp
import com.selnevio.app.data.Company
import com.selnevio.app.data.CurrentPortfolio
import com.selnevio.app.data.CustomItem
import com.selnevio.app.data.DataCache
import com.selnevio.app.data.Item
import com.selnevio.app.data.PortfolioItem
import com.selnevio.app.data.Profile
import com.selnevio.app.extensions.enqueue

object Portfolio {

    /**
     * Builds a new list on each call.
     */
    fun getPortfolioAsList(): List<PortfolioItem> = getPortfolio().values.sortedBy { it.data.name }

    fun getPortfolio(): MutableMap<String, PortfolioItem> = Settings.portfolio!!

    private fun setPortfolio(portfolio: MutableMap<String, PortfolioItem>) {
        Settings.portfolio = portfolio
        // Both caches are cleared and refilled, so entries dropped from the map also vanish from
        // DataCache; the empty callbacks mean update failures go unnoticed.
        DataCache.companies.clear()
        DataCache.currentPortfolio.assets.clear()
        for (item in portfolio.values) {
            DataCache.companies[item.companyId] = item.data
            DataCache.currentPortfolio.assets.add(item)
        }
        DataCache.updatePortfolio(DataCache.currentPortfolio.id, DataCache.currentPortfolio, {}, {})
    }

    fun addItem(item: Company, price: Double?, count: Int, portfolioId: Int, currency: String?, onComplete: (CurrentPortfolio) -> Unit) {
        SelneVioApp.instance.api.addItem(portfolioId, Item(item.id, price, count, currency)).enqueue { response, _ ->
            if (response != null) {
                onComplete(response)
            }
        }
    }

    fun addCustomItem(portfolioId: Int, customItem: CustomItem, onComplete: (PortfolioItem) -> Unit) {
        SelneVioApp.instance.api.addCustomItem(customItem, portfolioId).enqueue { response, _ ->
            if (response != null) {
                // Reads the portfolio at Settings.choosePortfolio, not the portfolioId argument,
                // and takes the first asset whose name matches.
                val item = response.portfolios[Settings.choosePortfolio].assets.find { it.data.name == customItem.name }
                if (item != null) {
                    setPortfolioItem(item)
                    onComplete(item)
                }
            }
        }
    }

    fun updateCustomItem(itemId: Int, portfolioId: Int, customItem: CustomItem, onComplete: (PortfolioItem) -> Unit) {
        SelneVioApp.instance.api.updateCustomItem(itemId, customItem, portfolioId).enqueue { response, _ ->
            if (response != null) {
                // Only an asset already in the cached portfolio is updated; otherwise onComplete
                // is not called.
                val item = DataCache.currentPortfolio.assets.find { it.data.id == itemId }
                if (item != null) {
                    item.data = response
                    setPortfolioItem(item, true)
                    onComplete(item)
                }
            }
        }
    }

    fun removeCustomItem(itemId: Int, onComplete: () -> Unit) {
        // onComplete runs whatever the response, and the local map is left unchanged.
        SelneVioApp.instance.api.removeCustomItem(itemId).enqueue { _, _ ->
            onComplete()
        }
    }

    fun setPortfolioItem(item: PortfolioItem, edit: Boolean = false) {
        val portfolio = getPortfolio()
        // When adding a company that is already held, counts are summed (3 held plus 2 added gives
        // 5), and the stored prices and history are kept.
        if (portfolio.containsKey(item.companyId) && !edit) {
            item.count += portfolio[item.companyId]?.count ?: 0
            item.data.userPrices = portfolio[item.companyId]?.data?.userPrices ?: item.data.userPrices
            item.history = portfolio[item.companyId]?.history ?: mutableMapOf()
        }

        // Each call records the resulting count under the current time.
        item.history[System.currentTimeMillis()] = item.count
        portfolio[item.companyId] = item

        // Without premium, items beyond the fifth are marked for removal
        if (portfolio.values.size > 5 && !Settings.isPremiumPurchased) {
            // Only the item just set is listed, so adding a sixth item lists that sixth one.
            Settings.addToRemoveList(item.companyId)
        }

        setPortfolio(portfolio)
    }

    fun checkPortfolio(profile: Profile) {
        val portfolio = mutableMapOf<String, PortfolioItem>()
        // Falls back to index 0 unless the chosen index fits both the cached and the given
        // profile; throws if DataCache.profile is null.
        val i = if (Settings.choosePortfolio < DataCache.profile?.portfolios?.size!! && Settings.choosePortfolio < profile.portfolios.size) Settings.choosePortfolio else 0
        Settings.choosePortfolio = i
        for (item in profile.portfolios[i].assets) {
            portfolio[item.companyId] = item
        }

        setPortfolio(portfolio)
    }

    fun setCustomPrice(company: Company, price: Double): Company {
        // Only a RUB setting with an RU company writes the RUB price; every other case writes USD.
        if (Settings.currency == "RUB" && company.market == "RU") {
            company.userPrices.RUB = price
        } else {
            company.userPrices.USD = price
        }

        return company
    }

    @JvmOverloads
    fun removePortfolioItem(companyId: String, isResetPortfolio: Boolean = false) {
        val portfolio = getPortfolio()
        portfolio.remove(companyId)
        setPortfolio(portfolio)

        // Resets leave the remove list as it was.
        if (!isResetPortfolio) {
            Settings.removeList?.let {
                if (it.contains(companyId)) {
                    Settings.removeFromRemoveList(companyId)
                }
            }
        }

        // Once at most five items remain, nothing needs removing, so the list is cleared.
        if (getPortfolio().size <= 5) {
            Settings.clearRemoveList()
        }
    }

    fun removePortfolioItem(item: PortfolioItem) = removePortfolioItem(item.companyId)
}
