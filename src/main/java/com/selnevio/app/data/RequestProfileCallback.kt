/*
 * Retrofit callback that stores a received profile in DataCache and calls setColors before
 * onComplete, while a null body or a failed call only calls onError.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestProfileCallback(
    private val onError: () -> Unit,
    private val onComplete: () -> Unit
) : Callback<Profile> {

    override fun onResponse(
        call: Call<Profile>,
        response: Response<Profile>
    ) {
        if (response.body() == null) {
            onError()
        } else {
            DataCache.profile = response.body()!!
            DataCache.setColors()
            onComplete()
        }
    }

    override fun onFailure(call: Call<Profile>, t: Throwable) {
        onError()
    }
}
