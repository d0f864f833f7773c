/*
 * Serves as the coroutine exception handler for news loading. When a task fails, it switches to
 * the main thread and fills the news adapter from the cached news, sorted newest first. It also
 * clears the fragment's update flag and shows or hides the empty-list label, then shows the error
 * snackbar only if the fragment still has an activity.
 */
package com.selnevio.app.fragments.main

import android.widget.TextView

import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.extensions.gone
import com.selnevio.app.extensions.visible

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NewsExceptionHandler(
        key: CoroutineContext.Key<*>,
        private val fragment: NewsFragment
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        CoroutineScope(Dispatchers.Main).launch {
            fragment.newsAdapter.setData(DataCache.news.values.toList().sortedByDescending { it.createTime })
            // Clearing isUpdate lets the scroll listener request another page again.
            fragment.isUpdate = false
            if (DataCache.news.isEmpty()) fragment.layoutView.findViewById<TextView>(R.id.empty_news).visible()
            else fragment.layoutView.findViewById<TextView>(R.id.empty_news).gone()
            if (fragment.activity == null) return@launch

            fragment.onErrorSnack()
        }
    }
}
