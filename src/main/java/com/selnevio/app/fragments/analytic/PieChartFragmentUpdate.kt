/*
 * Suspends while fetching the pie chart data, then redraws it on the main dispatcher.
 */
package com.selnevio.app.fragments.analytic

import com.selnevio.app.SelneVioApp
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun PieChartFragment.updateChartData(scope: CoroutineScope) {
	if (DataCache.currentPortfolioAsList.isNotEmpty())
		// The chart is requested only when the current portfolio has entries.
		Web.requestChart(DataCache.currentPortfolioId, startDate, endDate - 1)
	if (goldAsset == null)
		// The Gold commodity is looked up once and kept in goldAsset; later calls reuse it unless
		// the lookup found nothing.
		goldAsset = SelneVioApp.getInstance().api.getSearchItems(type = "COMMODITY")?.assets?.firstOrNull { it.name == "Gold" }
	scope.launch(Dispatchers.Main) {
		// This skips drawing if the fragment was hidden or detached while the requests ran.
		if (this@updateChartData.isVisible && this@updateChartData.activity != null)
			setData()
	}
}
