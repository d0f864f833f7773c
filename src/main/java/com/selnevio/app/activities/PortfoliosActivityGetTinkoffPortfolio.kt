/*
 * Imports a broker portfolio by token. It fetches the portfolio and stores it in DataCache,
 * refreshes the activity every two seconds until the cache flags the import, and then updates the
 * sheet on the main thread.
 */
package com.selnevio.app.activities

import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun CoroutineScope.runGetTinkoffPortfolio(activity: PortfoliosActivity, token: String, portfolioType: Enums.PortfolioType) {

    val portfolio = Web.getTinkoffPortfolio(token, portfolioType)
    // Checked before addPortfolio, so it tells whether this portfolio was already cached before
    // the import.
    val isContain = DataCache.isContainTinkoff(portfolio.id)
    // The portfolio is added whether or not it was cached already; isContain only chooses the
    // outcome below.
    DataCache.addPortfolio(portfolio)

    // Poll until the Tinkoff portfolio shows up in the cache
    while (!DataCache.isAddTinkoff) {
        // Refreshes every 2 seconds until isAddTinkoff is set; the loop has no attempt limit.
        delay(2000)
        activity.updateData()
    }

    launch(Dispatchers.Main) {
        activity.addTinkoffDialog.hideProgressBar()
        // If the portfolio was already cached, the sheet stays open with an error snackbar; if it
        // is new, the sheet closes.
        if (isContain) {
            activity.addTinkoffDialog.onErrorSnack(R.string.tinkoff_aleady_exist)
        } else {
            activity.addTinkoffDialog.dismiss()
        }
    }
}
