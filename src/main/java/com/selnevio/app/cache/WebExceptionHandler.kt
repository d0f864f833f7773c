package com.selnevio.app.cache

// Coroutine launched by the exception handler; it does no work.
internal suspend fun webExceptionHandler() {
}
