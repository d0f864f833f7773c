/*
 * On every scroll, passes the first visible asset row to the fragment as both scroll positions and
 * as the type line's index, and shows the up button only past the first row.
 */
package com.selnevio.app.fragments.main

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.fragment_portfolio.view.*

/**
 * Keeps the scroll position, the type line and the up button in step with the assets in view.
 */
class AssetsScrollListener(private val view: View, private val fragment: PortfolioFragment) :
    RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // The cast requires the list to use a LinearLayoutManager.
        val position = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        // An empty list gives NO_POSITION, which then changes nothing.
        if (position == RecyclerView.NO_POSITION) return
        fragment.scrollAssetsPosition = position
        fragment.positionPortfolioScroll = position
        fragment.updateTypeStatus(position)
        view.btn_up.visibility = if (position > 0) View.VISIBLE else View.GONE
    }
}
