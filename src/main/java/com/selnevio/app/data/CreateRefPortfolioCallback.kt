/*
 * Handles creating a portfolio from a ref: given a body, it flags the ref origin in Settings and
 * appends the portfolio to the cached profile's list.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.Settings
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private class CreateRefPortfolioCallback(
    private val onError: () -> Unit,
    private val onComplete: () -> Unit,
) : Callback<Portfolio> {
    override fun onFailure(call: Call<Portfolio>, t: Throwable) {
        onError()
    }

    override fun onResponse(call: Call<Portfolio>, response: Response<Portfolio>) {
        if (response.body() == null) {
            onError()
        } else {
            // The flag is set before the list changes, so both are in place by the time onComplete
            // runs.
            Settings.portfolioFromRef = true
            val profile = DataCache.profile
            profile.portfolios.add(response.body()!!)
            onComplete()
        }
    }
}
