/*
 * Caches a newly created portfolio and, when it joins exactly one existing portfolio, sets the
 * chosen portfolio setting to 1.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.Settings
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private class CreatePortfolioCallback(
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
            // Checked before addPortfolio runs, so it counts only the portfolios that already
            // existed; with one present, choosePortfolio becomes 1, otherwise it is left
            // unchanged.
            if (DataCache.getAllPortfolios().size == 1) {
                Settings.choosePortfolio = 1
            }
            DataCache.addPortfolio(response.body()!!)
            onComplete()
        }
    }
}
