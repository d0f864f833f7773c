/*
 * Implements a no-argument Unit function whose invoke returns immediately and changes nothing.
 */
package com.selnevio.app.data

/**
 * Same empty behaviour as RemovePortfolioItemUploadDone, but a distinct instance.
 */
private object RemovePortfolioItemUploadError : () -> Unit {
    override fun invoke() {
        return
    }
}
