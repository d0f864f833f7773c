/*
 * Forwards a non-null portfolio to onComplete; a null one, and any error, are dropped without a
 * call.
 */
package com.selnevio.app.data

private class AddItemCallback(
    private val onComplete: (CurrentPortfolio) -> Unit,
) : (CurrentPortfolio?, Throwable?) -> Unit {
    override fun invoke(portfolio: CurrentPortfolio?, err: Throwable?) {
        portfolio?.let {
            onComplete(portfolio)
        }
    }
}
