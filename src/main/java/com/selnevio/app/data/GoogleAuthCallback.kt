/*
 * Completes a Google sign-in: the login response supplies the session id stored in Settings and
 * the profile stored in the cache.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.Settings
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private class GoogleAuthCallback(
    private val onError: () -> Unit,
    private val onComplete: () -> Unit,
) : Callback<LoginResponse> {
    override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
        onError()
    }

    override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
        val loginResponse = response.body()
        if (loginResponse == null) {
            onError()
        } else {
            // Both are stored before onComplete, so code it triggers sees the new session and
            // profile.
            Settings.sid = loginResponse.session
            DataCache.profile = loginResponse.profile
            onComplete()
        }
    }
}
