package com.selnevio.app.data

/**
 * Same empty behaviour as RemovePortfolioItemNoOpOne, but a distinct instance.
 */
private object RemovePortfolioItemNoOpTwo : () -> Unit {
    override fun invoke() {
        return
    }
}
