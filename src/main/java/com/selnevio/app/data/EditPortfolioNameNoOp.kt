/*
 * Singleton zero-argument function that returns at once and does nothing.
 */
package com.selnevio.app.data

private object EditPortfolioNameNoOp : () -> Unit {
    override fun invoke() {
        return
    }
}
