/*
 * Handles the logout reply by storing the returned session in Settings and the returned profile in
 * the cache, then completing.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.Settings
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private class LogOutCallback(
    private val onError: () -> Unit,
    private val onComplete: () -> Unit,
) : Callback<LoginResponse> {
    override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
        onError()
    }

    override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
        val loginResponse = response.body()
        // A null body, as with any non-2xx status, leaves the session and profile untouched and
        // runs onError.
        if (loginResponse == null) {
            onError()
        } else {
            Settings.sid = loginResponse.session
            DataCache.profile = loginResponse.profile
            onComplete()
        }
    }
}
