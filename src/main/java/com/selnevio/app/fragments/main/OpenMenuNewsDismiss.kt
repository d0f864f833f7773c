package com.selnevio.app.fragments.main

/**
 * One shared instance serves every caller that needs a () -> Unit.
 */
internal object OpenMenuNewsDismiss : () -> Unit {

    // Intentionally does nothing
    override fun invoke() {
    }
}
