/*
 * Creates a portfolio by name in a coroutine built from the activity's handler, then on the main
 * thread sends an analytics event, reloads the activity's data and sets its reset flags.
 * createPortfolioOnSave builds a one-use listener and invokes it immediately.
 */
package com.selnevio.app.activities

import android.util.Log

import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.utils.AnalyticsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private class CreatePortfolioSaveListener(private val activity: PortfoliosActivity) : (String) -> Unit {
    override fun invoke(name: String) {
        Log.d(DataCache.TAP_TAG, "createPortfolioDialog onSave ${activity.componentName.shortClassName}")
        // A fresh Job for each save, combined with activity.handler as the rest of the context.
        val scope = CoroutineScope(Job() + activity.handler)
        scope.launch {
            Web.createPortfolio(name)
            // Runs only after createPortfolio returns, as a child of this coroutine.
            launch(Dispatchers.Main) {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationPortfolioAdded)
                activity.updateData()
                if (!activity.isResetPosition) activity.isResetPosition = true
                activity.isResetSettings = true
            }
        }
    }
}

fun createPortfolioOnSave(activity: PortfoliosActivity, name: String) = CreatePortfolioSaveListener(activity)(name)
