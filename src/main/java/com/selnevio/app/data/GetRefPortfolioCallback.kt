/*
 * Unwraps the portfolio from a CurrentPortfolio response and hands it to onComplete, or runs
 * onError.
 */
package com.selnevio.app.data

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private class GetRefPortfolioCallback(
    private val onError: () -> Unit,
    private val onComplete: (portfolio: Portfolio) -> Unit,
) : Callback<CurrentPortfolio> {
    override fun onFailure(call: Call<CurrentPortfolio>, t: Throwable) {
        onError()
    }

    override fun onResponse(call: Call<CurrentPortfolio>, response: Response<CurrentPortfolio>) {
        // A missing body, including any non-2xx status, goes to onError, so the !! below only runs
        // on a non-null body.
        if (response.body() == null) {
            onError()
        } else {
            onComplete(response.body()!!.portfolio)
        }
    }
}
