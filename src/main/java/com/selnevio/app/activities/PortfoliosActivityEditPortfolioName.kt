/*
 * Renames a portfolio through Web, then on the main thread refills the list from DataCache and
 * marks the activity's settings for reset.
 */
package com.selnevio.app.activities

import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * An exception from editPortfolioName ends the call before the launch, so the list and the flag
 * stay unchanged.
 */
suspend fun CoroutineScope.runEditPortfolioName(activity: PortfoliosActivity, portfolioId: Int, name: String) {
    Web.editPortfolioName(portfolioId, name)
    // The adapter refresh and the resetSettings flag run on the main thread, only after the rename
    // request returns.
    launch(Dispatchers.Main) {
        activity.portfoliosAdapter.setData(DataCache.allPortfolios, activity.isOffline)
        activity.isResetSettings = true
    }
}
