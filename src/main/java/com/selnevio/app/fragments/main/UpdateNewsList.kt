/*
 * Loads news for the fragment's portfolio, clears the fragment's isUpdate flag, then refreshes the
 * empty-state label and the adapter on the main thread. The fetched list is used only to check for
 * emptiness; the adapter always gets DataCache.news sorted newest first.
 */
package com.selnevio.app.fragments.main

import android.widget.TextView
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.extensions.gone
import com.selnevio.app.extensions.visible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.UpdateNewsListTask(
    newsFragment: NewsFragment,
    loadNews: Int,
    isNewData: Boolean
) {

    val list = Web.requestNews(loadNews, newsFragment.portfolioId)

    newsFragment.isUpdate = false

    launch(Dispatchers.Main) {
        newsFragment.isUpdate = false

        if (isNewData) {
            if (list.isEmpty()) {
                newsFragment.layoutView.findViewById<TextView>(R.id.empty_news).visible()
            } else {
                newsFragment.layoutView.findViewById<TextView>(R.id.empty_news).gone()
            }
        }

        // When a follow-up load returns nothing, the adapter is left untouched.
        if (list.isEmpty() && !isNewData) {
            return@launch
        }

        // With isNewData, setData replaces the adapter's contents; otherwise updateData is used.
        if (isNewData) {
            newsFragment.newsAdapter.setData(DataCache.news.values.sortedByDescending { it.createTime })
        } else {
            newsFragment.newsAdapter.updateData(DataCache.news.values.sortedByDescending { it.createTime })
        }
    }
}
