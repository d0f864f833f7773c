/*
 * Coroutine exception handler that discards every exception; coroutines find it as their handler
 * only when the caller passes CoroutineExceptionHandler.Key as key.
 */
package com.selnevio.app.fragments.main

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class SettingsCoroutineExceptionHandler(key: CoroutineContext.Key<*>) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Exceptions are ignored.
    }
}
