/*
 * Requests the portfolio as soon as it is constructed and reports the cache's outcome through one
 * of two callbacks.
 */
package com.selnevio.app.data

class DataManager(
    val onComplete: () -> Unit,
    val onError: () -> Unit
) {
    init {
        // Runs during construction, so both callbacks must be ready before the object is created.
        requestPortfolio()
    }

    private fun requestPortfolio() {
        DataCache.requestPortfolio(
            { onComplete() },
            { onError() }
        )
    }
}
