/*
 * Sends a post reaction through the app-wide api, then passes the returned news item and the
 * optional view to the fragment's adapter on the main thread.
 */
package com.selnevio.app.fragments.main

import android.view.View
import com.selnevio.app.SelneVioApp
import com.selnevio.app.data.NewsReaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.SetReactionTask(
    newsFragment: NewsFragment,
    reaction: NewsReaction,
    postId: Int,
    view: View?
) {

    val api = SelneVioApp.instance.api

    val news = api.setNewsReaction(reaction, postId)

    // Adapter updates touch views, so they run on the Main dispatcher.
    launch(Dispatchers.Main) {
        newsFragment.newsAdapter.updateNews(news, view)
    }
}
