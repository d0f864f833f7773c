/*
 * Handles a (Profile?, Throwable?) result. An error or a missing profile calls onError; otherwise
 * the profile is stored in DataCache before onComplete runs.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import kotlin.jvm.internal.Lambda

internal class UpdateSettingsCallback(
    private val onError: () -> Unit,
    private val onComplete: () -> Unit
) : Lambda<Unit>(2), (Profile?, Throwable?) -> Unit {

    override fun invoke(profile: Profile?, e: Throwable?) {
        if (e != null) {
            onError()
            return
        }
        // A null profile with no error still counts as a failure.
        if (profile == null) {
            onError()
        } else {
            DataCache.setUserProfile(profile)
            onComplete()
        }
    }
}
