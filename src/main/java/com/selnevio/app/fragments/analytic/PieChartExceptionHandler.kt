/*
 * Handles uncaught coroutine failures for a PieChartFragment: it posts to the main thread, shows
 * the host's error snack, then redraws the chart.
 */
package com.selnevio.app.fragments.analytic

import com.selnevio.app.activities.AnalyticActivity
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PieChartExceptionHandler(
        key: CoroutineContext.Key<*>,
private val fragment: PieChartFragment
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {



	override fun handleException(context: CoroutineContext, exception: Throwable) {
		CoroutineScope(Dispatchers.Main).launch {
			// The activity is null once the fragment is detached, so the snack is skipped there; a
			// host that is not an AnalyticActivity makes the cast throw.
			if (fragment.activity != null) {
				(fragment.activity as AnalyticActivity).onErrorSnack()
			}
			// This runs even when detached.
			fragment.setData()
		}
	}
}
