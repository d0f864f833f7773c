/*
 * Adds a portfolio returned by the server to the cache and signals completion, or signals an
 * error.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private class CreateDefaultPortfolioCallback(
    private val onError: () -> Unit,
    private val onComplete: () -> Unit,
) : Callback<Portfolio> {
    override fun onFailure(call: Call<Portfolio>, t: Throwable) {
        onError()
    }

    override fun onResponse(call: Call<Portfolio>, response: Response<Portfolio>) {
        // Retrofit gives non-2xx responses no body, so they end here too, and nothing is cached.
        if (response.body() == null) {
            onError()
        } else {
            DataCache.addPortfolio(response.body()!!)
            onComplete()
        }
    }
}
