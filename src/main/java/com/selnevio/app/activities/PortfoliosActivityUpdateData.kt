/*
 * Requests the profile through Web, then shows DataCache's portfolios in the activity's adapter on
 * the main thread.
 */
package com.selnevio.app.activities

import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * If requestProfile throws, the adapter is not refreshed.
 */
suspend fun CoroutineScope.runUpdateData(activity: PortfoliosActivity) {
    Web.requestProfile()
    // The adapter update runs on the main thread, after the profile request completes.
    launch(Dispatchers.Main) { activity.portfoliosAdapter.setData(DataCache.allPortfolios, activity.isOffline) }
}
