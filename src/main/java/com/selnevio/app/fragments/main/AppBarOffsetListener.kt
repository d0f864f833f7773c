/*
 * Sets the pager's alpha from the app bar's offset: fully opaque when the bar is open, transparent
 * when it is fully collapsed.
 */
package com.selnevio.app.fragments.main

import android.view.View
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.fragment_portfolio.view.*

/**
 * Fades the portfolio pages out as the bar collapses over them.
 */
class AppBarOffsetListener(private val view: View, private val fragment: PortfolioFragment) :
    AppBarLayout.OnOffsetChangedListener {
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        if (!fragment.isAdded || appBarLayout.totalScrollRange == 0) return
        // verticalOffset runs from 0 to minus totalScrollRange; with a range of 200, an offset of
        // -50 gives alpha 0.75.
        view.viewpager.alpha = 1f + verticalOffset.toFloat() / appBarLayout.totalScrollRange
    }
}
