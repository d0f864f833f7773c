/*
 * Wraps a no-argument callback as a Kotlin Lambda, and invoking it runs onComplete.
 */
package com.selnevio.app.data

import kotlin.jvm.internal.Lambda

internal class UpdatePortfolioSettingsOnComplete(
    private val onComplete: () -> Unit
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        onComplete()
    }
}
