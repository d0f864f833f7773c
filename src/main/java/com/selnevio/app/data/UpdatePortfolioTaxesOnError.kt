/*
 * Wraps a no-argument callback as a Kotlin Lambda, and invoking it runs onError.
 */
package com.selnevio.app.data

import kotlin.jvm.internal.Lambda

internal class UpdatePortfolioTaxesOnError(
    private val onError: () -> Unit
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        onError()
    }
}
