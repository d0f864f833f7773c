/*
 * Implements a no-argument function whose invoke returns at once with no effect.
 */
package com.selnevio.app.data

/**
 * Stateless do-nothing callback; as an object, every use shares one instance.
 */
private object RemovePortfolioItemUploadDone : () -> Unit {
    override fun invoke() {
        return
    }
}
