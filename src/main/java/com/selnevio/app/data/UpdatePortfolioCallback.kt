/*
 * Retrofit callback that only reports the outcome: a non-null body calls onComplete without being
 * read, and a null body or failed call calls onError.
 */
package com.selnevio.app.data

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdatePortfolioCallback(
    private val onError: () -> Unit,
    private val onComplete: () -> Unit
) : Callback<CurrentPortfolio> {

    override fun onResponse(
        call: Call<CurrentPortfolio>,
        response: Response<CurrentPortfolio>
    ) {
        // An error code or an empty body calls onError.
        if (response.body() == null) {
            onError()
        } else {
            onComplete()
        }
    }

    override fun onFailure(call: Call<CurrentPortfolio>, t: Throwable) {
        onError()
    }
}
