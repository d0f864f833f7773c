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
        // Runs for every HTTP response, including error codes and empty bodies.
        onComplete()
    }

    override fun onFailure(call: Call<CurrentPortfolio>, t: Throwable) {
        onError()
    }
}
