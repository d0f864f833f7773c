/*
 * Looks for a cached portfolio with id -1 and, only if one exists, calls DataCache.requestProfile
 * with the done and error objects.
 */
package com.selnevio.app.data

internal object RemovePortfolioItemCheck : () -> Unit {
    override fun invoke() {
        val profileIndex = DataCache.allPortfolios.indexOfFirst { it.id == -1 }
        if (profileIndex != -1) {
            DataCache.requestProfile(
                RemovePortfolioItemDone,
                RemovePortfolioItemError
            )
        }
    }
}
