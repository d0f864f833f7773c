/*
 * Writes every uncaught coroutine failure it is handed to the error log under the
 * PortfolioFragment tag, registered under whatever context key the caller passes.
 */
package com.selnevio.app.fragments.main

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Handler of PortfolioFragment's scope: a failure there is only logged.
 */
class PortfolioExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only toString() is logged, so the stack trace is not written.
        Log.e("PortfolioFragment", exception.toString())
    }
}
