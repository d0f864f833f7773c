/*
 * Reports a promo check as success only when the returned promo type is exactly PREMIUM.
 */
package com.selnevio.app.data

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private class CheckPromoCallback(
    private val onError: () -> Unit,
    private val onComplete: () -> Unit,
) : Callback<Promo> {
    override fun onFailure(call: Call<Promo>, t: Throwable) {
        onError()
    }

    override fun onResponse(call: Call<Promo>, response: Response<Promo>) {
        val promo = response.body()?.type
        // A null body gives a null type, which also lands in onError.
        if (promo != "PREMIUM") {
            onError()
        } else {
            onComplete()
        }
    }
}
