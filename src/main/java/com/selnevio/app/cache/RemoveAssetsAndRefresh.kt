/*
 * Sends the current portfolio to Web.updatePortfolio, then requests the profile if any id is -1.
 */
package com.selnevio.app.cache

internal suspend fun removeAssetsAndRefresh() {
    Web.updatePortfolio(DataCache.currentPortfolio.id, DataCache.currentPortfolio)
    if (DataCache.allPortfolios.any { it.id == -1 })
        Web.requestProfile()
}
