/*
 * Deletes a portfolio through Web, then on the main thread resets the chosen position, reloads the
 * data and marks the settings for reset.
 */
package com.selnevio.app.activities

import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.utils.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * An exception from removePortfolio ends the call before the main-thread block, so the chosen
 * position is not changed.
 */
suspend fun CoroutineScope.runRemovePortfolio(activity: PortfoliosActivity, portfolioId: Int) {
    Web.removePortfolio(portfolioId)
    launch(Dispatchers.Main) {
        // Selects position 1 when the cached list holds more than one portfolio, else 0, using its
        // size before updateData.
        Settings.choosePortfolioPosition = if (DataCache.allPortfolios.size > 1) 1 else 0
        activity.updateData()
        activity.isResetSettings = true
    }
}
