/*
 * Takes a profile or error pair: a null profile calls onError; otherwise the profile is cached and
 * its subscriptionActive flag is copied into Settings.premiumPurchased before onComplete.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.Settings

internal class SendPurchasesHandler(
    private val onError: () -> Unit,
    private val onComplete: () -> Unit
) : (Profile?, Throwable?) -> Unit {
    override fun invoke(profile: Profile?, t: Throwable?) {
        if (profile == null) {
            onError.invoke()
        } else {
            DataCache.profile = profile
            Settings.premiumPurchased = DataCache.profile.user.subscriptionActive
            onComplete.invoke()
        }
    }
}
