/*
 * After a portfolio removal, replaces the cached profile with the one the server returns, or runs
 * onError if none arrives.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private class RemovePortfolioCallback(
    private val onError: () -> Unit,
    private val onComplete: () -> Unit,
) : Callback<Profile> {
    override fun onFailure(call: Call<Profile>, t: Throwable) {
        onError()
    }

    override fun onResponse(call: Call<Profile>, response: Response<Profile>) {
        if (response.body() == null) {
            onError()
        } else {
            // The whole profile is swapped, not just one portfolio removed.
            DataCache.profile = response.body()!!
            onComplete()
        }
    }
}
