package com.selnevio.app.activities.asset

import com.selnevio.app.R
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Posts a connection-error snack for any uncaught coroutine failure. It switches to Main because
 * it may be called on a background thread. Once the fragment has left its screen nothing is shown.
 */
class ReviewItemExceptionHandler(key: CoroutineContext.Key<*>, val fragment: ReviewItemFragment)
    : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        CoroutineScope(Dispatchers.Main).launch {
            if (fragment.activity == null) return@launch
            (fragment.activity as AssetActivity).callSnack(fragment.resources.getString(R.string.error_connection_snack))
        }
    }
}
