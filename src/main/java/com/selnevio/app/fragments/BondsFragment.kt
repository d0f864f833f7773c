/*
 * Shows bond search results for one of three markets, chosen with three flag buttons. The flag
 * images and the first selection depend on Settings.locale and Settings.isHomeland. Each button
 * tap resets paging, scrolls to the top, records the market and reruns searchFilter with the
 * current filter. searchFilter and getUpdateData send the same 100-item BOND query, at offset 0 or
 * at count. Both read activeMarket and the sort settings at call time and hand the result to the
 * base class's setData or updateData on the main dispatcher.
 */
package com.selnevio.app.fragments

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BondsFragment: TabBaseFragment() {

    private var currency = "RUB"
    var isActiveFirstButton = true
    /**
     * Holds 1, 2 or 3; getCurrentMarket turns it into the market argument of every query.
     */
    var activeMarket = 1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val btnLayout =  requireView().findViewById<LinearLayout>(R.id.btn_layout)
        btnLayout.visibility           = View.VISIBLE

        // Resets the paging offset so the first getUpdateData call after this continues from the
        // first page.
        count = 0


        // btn_3 always starts grey, and the branch below tints one of btn_1 or btn_2 as selected.
        requireView().findViewById<ImageButton>(R.id.btn_3).background.setColorFilter(resources.getColor(R.color.border_gray), PorterDuff.Mode.SRC_ATOP)

        // With the ru locale, the homeland branch selects market 1 with RUB, and the other branch
        // selects market 2 with USD. With any other locale, the homeland branch gives USD and the
        // other branch gives RUB.
        if (Settings.isHomeland) {
                currency = if (Settings.locale == "ru") {
                    "RUB"
                } else {
                    "USD"
                }
                isActiveFirstButton = true
                activeMarket = 1
                requireView().findViewById<ImageButton>(R.id.btn_1).background.setColorFilter(resources.getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
                requireView().findViewById<ImageButton>(R.id.btn_2).background.setColorFilter(resources.getColor(R.color.border_gray), PorterDuff.Mode.SRC_ATOP)
        }else{
            currency =  if (Settings.locale == "ru") {
                "USD"
            } else {
                "RUB"
            }
            isActiveFirstButton = false
            activeMarket = 2

            requireView().findViewById<ImageButton>(R.id.btn_2).background.setColorFilter(resources.getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)

            requireView().findViewById<ImageButton>(R.id.btn_1).background.setColorFilter(resources.getColor(R.color.border_gray), PorterDuff.Mode.SRC_ATOP)
        }

        // The ru locale orders the flags Russia, USA, ic_britashka; any other locale rotates them
        // to USA, ic_britashka, Russia.
        if (Settings.locale == "ru") {

            requireView().findViewById<ImageButton>(R.id.btn_1).setImageResource(R.drawable.ic_russia_flag_round)
            requireView().findViewById<ImageButton>(R.id.btn_2).setImageResource(R.drawable.ic_united_states_of_america_flag_round)
            requireView().findViewById<ImageButton>(R.id.btn_3).setImageResource(R.drawable.ic_britashka)

        } else {

            requireView().findViewById<ImageButton>(R.id.btn_1).setImageResource(R.drawable.ic_united_states_of_america_flag_round)
            requireView().findViewById<ImageButton>(R.id.btn_2).setImageResource(R.drawable.ic_britashka)
            requireView().findViewById<ImageButton>(R.id.btn_3).setImageResource(R.drawable.ic_russia_flag_round)

        }

       // activeMarket must be set before searchFilter runs, because the query reads it.
       // count = 0 and scrolling to the top start the list from its first page.
       requireView().findViewById<ImageButton>(R.id.btn_1).setOnClickListener {
            count = 0
           requireView().findViewById<RecyclerView>(R.id.recycler_items).scrollToPosition(0)
           activeMarket = 1
            searchFilter(searchFilter)
           // setButtonStyle receives the resource name of the tapped button's id, not the id
           // itself.
           setButtonStyle(resources.getResourceName(requireView().findViewById<ImageButton>(R.id.btn_1).id))
           if (Settings.locale == "ru") {
               currency ="RUB"
               AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToMoex)
           } else {
               currency = "USD"
               AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToNasdaq)
           }
        }

       requireView().findViewById<ImageButton>(R.id.btn_2).setOnClickListener {
            count = 0
           requireView().findViewById<RecyclerView>(R.id.recycler_items).scrollToPosition(0)
           activeMarket = 2
           searchFilter(searchFilter)
           setButtonStyle(resources.getResourceName(requireView().findViewById<ImageButton>(R.id.btn_2).id))

           // The event is sent inside each branch before that branch yields the currency value.
           currency = if (Settings.locale == "ru") {
               AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToNasdaq)
               "USD"
           } else {
               AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToMoex)
               "RUB"
           }
        }

       requireView().findViewById<ImageButton>(R.id.btn_3).setOnClickListener {
            // btn_3 selects market 3 and sets currency to USD whatever the locale.
            count = 0
           requireView().findViewById<RecyclerView>(R.id.recycler_items).scrollToPosition(0)
           activeMarket = 3
           searchFilter(searchFilter)
           setButtonStyle(resources.getResourceName(requireView().findViewById<ImageButton>(R.id.btn_3).id))


           currency = "USD"
           AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToBrith)
        }


        // Once this first view creation has run, any later one takes the homeland branch and
        // starts on market 1.
        Settings.isHomeland = true
    }

    override fun searchFilter(filterCondition: String) {
        // Stores the filter in the inherited field, so the button taps and later paging reuse it.
        searchFilter = filterCondition

        // Loads the first page, 100 items from offset 0. A failed request leaves the current list
        // in place.
        CoroutineScope(Job() + Web.handler).launch {
            // The arguments are page size 100, the locale or "ru" when it is null, the market,
            // type "BOND", offset 0, the sort field and the order.
            val result = SelneVioApp.instance.api.getSearchItems(100,
                    Settings.locale ?: "ru",
                    getCurrentMarket(activeMarket),
                    "BOND",
                    0,
                    Settings.sortType,
                    getSortType(),
                    filterCondition)
            // The child launch switches to Main to pass the result to setData.
            launch(Dispatchers.Main) { super.setData(result) }
        }
    }

    /**
     * Repeats the query with count as the offset; for example, count 200 asks for items 200 to 299
     * and appends them through updateData instead of setData.
     */
    override fun getUpdateData(searchFilter: String, count: Int) {
        CoroutineScope(Job() + Web.handler).launch {
            val result = SelneVioApp.instance.api.getSearchItems(100,
                    Settings.locale ?: "ru",
                    getCurrentMarket(activeMarket),
                    "BOND",
                    count,
                    Settings.sortType,
                    getSortType(),
                    searchFilter)
            launch(Dispatchers.Main) { super.updateData(result) }
        }

    }

    override fun onStop() {
        super.onStop()

        // Saves the first visible row only when viewPagerState is 1; the cast requires the list to
        // use a LinearLayoutManager.
        if (Settings.viewPagerState == 1) {
            Settings.scrollPosition = (requireView().findViewById<RecyclerView>(R.id.recycler_items).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        }
    }

    /**
     * If Settings.isAscending is true, the order is ascending; otherwise it is descending.
     */
    private fun getSortType() = if (Settings.isAscending) Enums.OrderType.ASC else Enums.OrderType.DESC
}
