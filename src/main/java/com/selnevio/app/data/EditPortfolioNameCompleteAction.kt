/*
 * Zero-argument function object that just calls the supplied onComplete.
 */
package com.selnevio.app.data

private class EditPortfolioNameCompleteAction(
    private val onComplete: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onComplete()
    }
}
