/*
 * A no-argument callback whose invoke does nothing.
 */
package com.selnevio.app.data

internal object RemovePortfolioItemDone : () -> Unit {
    override fun invoke() {

    }
}
