package com.selnevio.app.data

/**
 * Stateless do-nothing callback; as an object, every use shares one instance.
 */
private object RemovePortfolioItemNoOpOne : () -> Unit {
    override fun invoke() {
        return
    }
}
