/*
 * Collapses the expanded asset types list on a touch-down over the assets, without taking the
 * touch.
 */
package com.selnevio.app.fragments.main

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.fragment_portfolio.view.*

/**
 * A touch on the assets closes the open list of types; the touch itself goes on to the rows.
 */
class ItemTouchListener(private val view: View) : RecyclerView.OnItemTouchListener {
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_DOWN && view.asset_types_el.isExpanded) view.asset_types_el.collapse()
        // Returning false means the touch is never intercepted, so scrolling and row clicks work
        // as usual.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
