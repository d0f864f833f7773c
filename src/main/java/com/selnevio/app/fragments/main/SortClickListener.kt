/*
 * Handles a tap on the sort button: it logs the tap, records the filter-tap analytics event, then
 * drops the fragment's filter popup down from the tapped view.
 */
package com.selnevio.app.fragments.main

import android.util.Log
import android.view.Gravity
import android.view.View
import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.AnalyticsManager

/**
 * Opens the sort popup under the sort button, shifted by the given offset.
 */
class SortClickListener(private val offset: Int, private val fragment: PortfolioFragment) :
    View.OnClickListener {
    override fun onClick(v: View) {
        Log.d(DataCache.TAP_TAG, "btn_sort PortfolioFragment")
        AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapFilter)
        // With Gravity.END the popup lines up with the button's end edge; -offset moves it back
        // toward the start and offset moves it down.
        fragment.filterPopup.showAsDropDown(v, -offset, offset, Gravity.END)
    }
}
