/*
 * createScalePortfolioOnDismiss invokes an action that does nothing and returns Unit.
 */
package com.selnevio.app.activities

private object NoOpAction : () -> Unit {
    override fun invoke() {}
}

fun createScalePortfolioOnDismiss() = NoOpAction()
