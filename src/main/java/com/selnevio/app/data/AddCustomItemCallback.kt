/*
 * Caches a returned profile, then reports the asset that was added as a custom item.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache

private class AddCustomItemCallback(
    private val portfolioId: Int,
    private val customItem: CustomItem,
    private val onComplete: (Asset) -> Unit,
) : (Profile?, Throwable?) -> Unit {
    override fun invoke(profile: Profile?, err: Throwable?) {
        profile?.let {
            DataCache.profile = it

            // The first asset in portfolio portfolioId whose data name equals the item's name
            // wins; no match or a null profile skips onComplete, and err is ignored.
            it.portfolios.find { pf -> pf.id == portfolioId }?.assets?.find {
                it.data.name == customItem.name
            }?.let { item ->
                onComplete(item)
            }
        }
    }
}
