/*
 * Acts as a coroutine exception handler that reports an uncaught exception by launching a new
 * coroutine on the main dispatcher, which prints the stack trace.
 */
package com.selnevio.app.activities

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The caller picks the context key that this element is stored under.
 */
class CompaniesActivityExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler{
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The exception is printed on the main thread, as CompaniesActivity.handler prints it.
        CoroutineScope(Dispatchers.Main).launch {
            exception.printStackTrace()
        }
    }
}
