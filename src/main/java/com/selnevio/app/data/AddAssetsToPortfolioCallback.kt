/*
 * Turns the outcome of a Retrofit call into one of two callbacks.
 */
package com.selnevio.app.data

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AddAssetsToPortfolioCallback(
    private val onError: () -> Unit,
    private val onComplete: () -> Unit,
) : Callback<CurrentPortfolio> {
    override fun onFailure(call: Call<CurrentPortfolio>, t: Throwable) {
        onError()
    }

    override fun onResponse(call: Call<CurrentPortfolio>, response: Response<CurrentPortfolio>) {
        // Retrofit also lands here for non-2xx statuses, and the body is never read, so every
        // response counts as success.
        onComplete()
    }
}
