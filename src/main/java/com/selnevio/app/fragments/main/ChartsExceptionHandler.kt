/*
 * Catches failures from the chart fragment's background coroutines. On the main thread it redraws
 * the chart from the cache and, if the fragment still has an activity, shows that activity's error
 * snackbar.
 */
package com.selnevio.app.fragments.main

import com.selnevio.app.activities.MainActivity
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ChartsExceptionHandler(
    key: CoroutineContext.Key<*>,
    private val fragment: ChartsFragment
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The handler may be called on the failing worker thread, so the redraw and snackbar are
        // moved to the main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            fragment.setDividends()
            if (fragment.activity == null) return@launch

            (fragment.activity as MainActivity)
                .onErrorSnack()
        }
    }
}
