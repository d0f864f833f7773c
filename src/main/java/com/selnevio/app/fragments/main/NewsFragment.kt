/*
 * Shows a paged news list that loads more as the user scrolls, and reloads from the first page on
 * resume or when the menu switches between all news and the current portfolio. Loading and
 * reaction work run as UpdateNewsListTask and SetReactionTask in fresh coroutine scopes that share
 * one NewsExceptionHandler, which falls back to DataCache.news and offers a retry snackbar on
 * failure. The isUpdate flag is set before each load and keeps the scroll listener from stacking
 * requests. count holds the offset last requested, and the menu callbacks reset it to zero and
 * clear the cache before reloading.
 */
package com.selnevio.app.fragments.main

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.activities.BrokersActivity
import com.selnevio.app.activities.CompaniesActivity
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.WebActivity
import com.selnevio.app.adapters.NewsAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.NewsReaction
import com.selnevio.app.fragments.MenuNewsDialog
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.ShareActions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NewsFragment : Fragment(R.layout.fragment_news), MainActivityFragment {

    val newsAdapter = NewsAdapter()
    var portfolioId: Int? = null
    private var isShowNewsForPortfolio = true
    private lateinit var newsMenu: MenuNewsDialog
    lateinit var layoutView: View

    /**
     * Created with the CoroutineExceptionHandler key, so the coroutine machinery finds it as the
     * exception handler of every scope built with it.
     */
    private val handler = NewsExceptionHandler(CoroutineExceptionHandler, this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        newsMenu = MenuNewsDialog()

        layoutView = view
        ShareActions.initAd(view.findViewById(R.id.adView))

        view.findViewById<RecyclerView>(R.id.recycler_news).layoutManager = LinearLayoutManager(SelneVioApp.getInstance())
        view.findViewById<RecyclerView>(R.id.recycler_news).adapter = newsAdapter

        // A reaction tap updates the item locally first, then sends the new choice with the
        // existing read state, treating an unknown read state as unread.
        newsAdapter.setOnClickReaction { news, newReaction, view ->
            news.userChoice = newReaction
            newsAdapter.updateNews(news, view)
            setReaction(NewsReaction(newReaction, news.wasRead ?: false), news.id, view)
        }

        view.findViewById<ImageView>(R.id.menu).setOnClickListener {
            openMenuNews()
        }

        view.findViewById<RecyclerView>(R.id.recycler_news).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // The up button appears as soon as the list has scrolled more than one pixel from
                // its top.
                if (view.findViewById<RecyclerView>(R.id.recycler_news).computeVerticalScrollOffset() > 1) {
                    view.findViewById<FloatingActionButton>(R.id.btn_up).visibility = View.VISIBLE
                } else {
                    view.findViewById<FloatingActionButton>(R.id.btn_up).visibility = View.GONE
                }

                // load the next page when the end of the list comes near
                val lastVisibleItemPos = (view.findViewById<RecyclerView>(R.id.recycler_news).layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // Loads more once the last visible row is within ten of the end: with 50 items,
                // position 40 gives 40 + 10 >= 50, so count rises from 0 to 50 and
                // updateNewsList(50) runs, while the isUpdate check stops a second request during
                // a load.
                if (lastVisibleItemPos + 10 >= newsAdapter.itemCount) {
                    if (isUpdate) return
                    count += 50
                    updateNewsList(count)
                }
            }
        })

        view.findViewById<FloatingActionButton>(R.id.btn_up).setOnClickListener(BtnUpClickListener(view))

        newsAdapter.setOnClickListener { news, company ->
            Log.d(DataCache.TAP_TAG, "newsAdapter.onClickListener NewsFragment")
            // Opening an item marks it read while keeping the user's current reaction.
            setReaction(NewsReaction(news.userChoice, true), news.id)
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapNews)
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra("asset", Gson().toJson(company))
            intent.putExtra("news", Gson().toJson(news))
            intent.putExtra("from_push", false)
            (activity as MainActivity).startActivityForResult(intent, MainActivity.ADD_ITEM_CODE)
        }
        newsAdapter.setOnClickBrokersListener {
            Log.d(DataCache.TAP_TAG, "button_brokers NewsFragment")
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToBrokers)
            startActivity(Intent(activity, BrokersActivity::class.java))
        }
        newsAdapter.setOnClickToAddItemListener {
            Log.d(DataCache.TAP_TAG, "newsAdapter.onClickToAddItemListener NewsFragments")
            val intent = Intent(activity, CompaniesActivity::class.java)
            // A null company sends a single space as the name.
            val name = it?.name ?: " "
            intent.putExtra("company_name", name)
            (activity as MainActivity).startActivityForResult(intent, MainActivity.ADD_ITEM_CODE)
        }
    }

    private fun setReaction(reaction: NewsReaction, postId: Int, view: View? = null) {
        // Each call gets its own Job combined with the shared handler, so one failing task does
        // not cancel other tasks, and its error goes to the handler.
        CoroutineScope(Job() + handler).launch {
            SetReactionTask(this@NewsFragment, reaction, postId, view)
        }
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<FloatingActionButton>(R.id.btn_up).visibility = View.GONE
        // Every resume reloads from offset zero as new data, and the menu icon shows a filter
        // while a portfolio is selected.
        updateNewsList(0, true)
        requireView().findViewById<ImageView>(R.id.menu).setImageDrawable(
                if (portfolioId == null) resources.getDrawable(R.drawable.ic_baseline_menu_white_24)
                else resources.getDrawable(R.drawable.ic_baseline_filter_list_white_24)
        )
    }

    private var count = 0
    var isUpdate = false

    private fun openMenuNews() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToItemMenu)
        // The isShow flag stops a second tap from opening another copy while the dialog is flagged
        // as shown.
        if (newsMenu.isShow) return
        newsMenu.isShow = true
        newsMenu.isShowAllNews = portfolioId == null
        // Both callbacks reset count and clear the cache before reloading, so pages from the
        // previous filter do not mix in: allNews drops the portfolio filter, and currentNews takes
        // the current portfolio.
        newsMenu.allNews = {
            count = 0
            portfolioId = null
            DataCache.news.clear()
            requireView().findViewById<ImageView>(R.id.menu).setImageDrawable(resources.getDrawable(R.drawable.ic_baseline_menu_white_24))
            updateNewsList(count, true)
            newsMenu.dismiss()
        }
        newsMenu.currentNews = {
            count = 0
            DataCache.news.clear()
            portfolioId = DataCache.currentPortfolioId
            updateNewsList(count, true)
            requireView().findViewById<ImageView>(R.id.menu).setImageDrawable(resources.getDrawable(R.drawable.ic_baseline_filter_list_white_24))
            newsMenu.dismiss()
        }
        newsMenu.onDismiss = OpenMenuNewsDismiss
        newsMenu.show((activity as MainActivity).supportFragmentManager, "edit_dialog")
    }

    fun updateNewsList(count: Int, isNewData: Boolean = false) {
        // isUpdate is set before launching, and NewsExceptionHandler clears it when the task
        // fails.
        this.isUpdate = true
        CoroutineScope(Job() + handler).launch {
            UpdateNewsListTask(this@NewsFragment, count, isNewData)
        }
    }

    fun onErrorSnack() {
        val container = (activity as MainActivity).findViewById<View>(R.id.fragment) as ViewGroup
        val frontView = container.getChildAt(0) as ViewGroup
        val snackbar = Snackbar.make(frontView, R.string.error_connection, Snackbar.LENGTH_INDEFINITE)
        // Retry requests the offset last reached by scrolling, not the first page.
        snackbar.setAction(R.string.repeat) {
            updateNewsList(count)
        }
        snackbar.show()
    }

    override fun updateContent() {

    }
}
