/*
 * Coroutine exception handler that prints an uncaught exception's stack trace from a coroutine
 * launched on the main dispatcher.
 */
package com.selnevio.app.fragments

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CustomItemExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler  {
    /**
     * The exception is only logged, never rethrown.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        CoroutineScope(Dispatchers.Main).launch {
            exception.printStackTrace()
        }
    }
}
