/*
 * Retrofit callback for a news list: a non-null body has each item cached in DataCache.news by id
 * and is then passed to onComplete, while a null body or failed call goes to onError.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestNewsCallback(
    private val onError: () -> Unit,
    private val onComplete: (ArrayList<News>) -> Unit
) : Callback<ArrayList<News>> {

    override fun onResponse(
        call: Call<ArrayList<News>>,
        response: Response<ArrayList<News>>
    ) {
        if (response.body() == null) {
            onError()
        } else {
            // Items sharing an id overwrite earlier ones in the cache.
            response.body()!!.forEach {
                DataCache.news[it.id] = it
            }
            onComplete(response.body()!!)
        }
    }

    override fun onFailure(call: Call<ArrayList<News>>, t: Throwable) {
        onError()
    }
}
