/*
 * Puts a received company into the current portfolio asset whose data id equals itemId and passes
 * that asset to onComplete; a null company or no match does nothing.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache

internal class UpdateCustomAssetHandler(
    private val itemId: Int,
    private val onComplete: (Asset) -> Unit
) : (Company?, Throwable?) -> Unit {

    override fun invoke(company: Company?, _t: Throwable?) {
        val data = company ?: return
        DataCache.currentPortfolio.assets.find {
            it.data.id == itemId
        }?.let {
            // This is the cached asset itself, so the cache entry changes too.
            val updatedItem = it
            updatedItem.data = data
            onComplete(updatedItem)
        }
    }
}
