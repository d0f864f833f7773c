/*
 * Sends a portfolio's stored tax percentage and inverted tax flag to the server. After that, on
 * the main thread, it reloads the adapter from cached portfolios and flags settings for reset.
 * runChangeTax runs this through a one-use helper in the caller's scope.
 */
package com.selnevio.app.activities

import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Portfolio
import com.selnevio.app.utils.Settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class PortfolioTaxUpdate(private val activity: PortfoliosActivity, private val portfolio: Portfolio) {
    suspend fun CoroutineScope.update() {
        val taxes = Settings.getPercentTaxes(portfolio.id)
        // the stored tax flag is sent inverted, toggling it on the server
        val taxesOn = !Settings.isTaxes(portfolio.id)
        Web.updatePortfolioTaxes(taxes, taxesOn, portfolio.id)
        launch(Dispatchers.Main) {
            // Runs only after the server call returns, and passes the activity's offline state
            // through to the adapter.
            activity.portfoliosAdapter.setData(DataCache.getAllPortfolios(), activity.isOffline)
            activity.isResetSettings = true
        }
    }
}

suspend fun CoroutineScope.runChangeTax(activity: PortfoliosActivity, portfolio: Portfolio) =
    with(PortfolioTaxUpdate(activity, portfolio)) { update() }
