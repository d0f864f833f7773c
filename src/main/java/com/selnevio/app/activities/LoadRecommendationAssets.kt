/*
 * Loads recommended assets for the current portfolio and, on the main thread, shows or hides the
 * recommendation button depending on whether any stocks came back.
 */
package com.selnevio.app.activities

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.AnalyticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun CoroutineScope.loadRecommendationAssets(activity: CompaniesActivity) {
    val api = SelneVioApp.instance.api
    val recomAssets = api.getRecomAssets(DataCache.currentPortfolioId)
    launch(Dispatchers.Main) {
        // Null and empty lists both hide the button, but INVISIBLE keeps its space in the layout.
        if (recomAssets.stocks.isNullOrEmpty()) {
            activity.findViewById<ConstraintLayout>(R.id.btn_recommendation).visibility = View.INVISIBLE
        } else {
            activity.findViewById<ConstraintLayout>(R.id.btn_recommendation).visibility = View.VISIBLE
            AnalyticsManager.sendEventWithCode(
                AnalyticsManager.Event.NotificationRecommendationAddAsset, recomAssets.mode ?: ""
            )
            activity.recomAdapter.setData(recomAssets.stocks ?: arrayListOf())
        }
    }
}
