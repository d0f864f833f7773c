/*
 * Shows a paged list of stocks for one of three markets, chosen with three flag buttons. When the
 * view is created it picks market 1 or 2 from Settings.isHomeland, picks a currency from the
 * locale and highlights the matching button. Each tap then stores the market in activeMarket,
 * resets count and reloads through searchFilter. searchFilter fetches the first 100 items off the
 * main thread and hands them to setData, while getUpdateData fetches a later page and hands it to
 * updateData. Both requests read activeMarket, the sort settings and the filter text, so the
 * market must be set before the reload starts.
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

class StocksFragment : TabBaseFragment() {

    /**
     * Currency code for the active market, set when the view is created and again on each tap
     * after the reload has started; neither request in this class reads it.
     */
    var currency = "RUB"
    /**
     * Market number 1, 2 or 3, one per flag button; getCurrentMarket turns it into the value sent
     * with each request.
     */
    var activeMarket = 1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val btnLayout = requireView().findViewById<LinearLayout>(R.id.btn_layout)
        btnLayout.visibility = View.VISIBLE
        // Resets the shared count field, as every button tap and searchFilter also do.
        count = 0

        val btnThree = requireView().findViewById<ImageButton>(R.id.btn_3)
        // The third button always starts dimmed; only button 1 or 2 can be preselected below.
        btnThree.background.setColorFilter(resources.getColor(R.color.border_gray), PorterDuff.Mode.SRC_ATOP)

        // For example, isHomeland true with locale "en" selects market 1 with USD, and isHomeland
        // false with locale "ru" selects market 2 with USD.
        if (Settings.isHomeland) {
            if(Settings.locale != "ru")
                currency = "USD"
            else
                currency = "RUB"

            activeMarket = 1
            val btnOne = requireView().findViewById<ImageButton>(R.id.btn_1)
            btnOne.background.setColorFilter(resources.getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
            val btnTwo = requireView().findViewById<ImageButton>(R.id.btn_2)
            btnTwo.background.setColorFilter(resources.getColor(R.color.border_gray), PorterDuff.Mode.SRC_ATOP)
        }
        else {
            if(Settings.locale == "ru")
                currency = "USD"
            else
                currency = "RUB"

            activeMarket = 2
            val btnTwo = requireView().findViewById<ImageButton>(R.id.btn_2)
            btnTwo.background.setColorFilter(resources.getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
            val btnOne = requireView().findViewById<ImageButton>(R.id.btn_1)
            btnOne.background.setColorFilter(resources.getColor(R.color.border_gray), PorterDuff.Mode.SRC_ATOP)
        }

        // Flag order follows the locale, so under "ru" button 1 shows the Russian flag and stands
        // for RUB, and otherwise it shows the US flag and stands for USD, matching the currency
        // chosen above.
        if(Settings.locale == "ru") {
            requireView().findViewById<ImageButton>(R.id.btn_1)
                .setImageResource(R.drawable.ic_russia_flag_round)
            requireView().findViewById<ImageButton>(R.id.btn_2)
                .setImageResource(R.drawable.ic_united_states_of_america_flag_round)
            requireView().findViewById<ImageButton>(R.id.btn_3)
                .setImageResource(R.drawable.ic_britashka)
        }
        else{
            requireView().findViewById<ImageButton>(R.id.btn_1)
                .setImageResource(R.drawable.ic_united_states_of_america_flag_round)
            requireView().findViewById<ImageButton>(R.id.btn_2)
                .setImageResource(R.drawable.ic_britashka)
            requireView().findViewById<ImageButton>(R.id.btn_3)
                .setImageResource(R.drawable.ic_russia_flag_round)
        }

        // Each handler scrolls to the top and sets activeMarket before calling searchFilter,
        // because the request reads it through getCurrentMarket when the coroutine runs.
        requireView().findViewById<ImageButton>(R.id.btn_1).setOnClickListener {
            count = 0
            requireView().findViewById<RecyclerView>(R.id.recycler_items).scrollToPosition(0)
            activeMarket = 1
            searchFilter(searchFilter)
            var tappedButtonName = resources.getResourceName(requireView().findViewById<ImageButton>(R.id.btn_1).id)
            setButtonStyle(tappedButtonName)
            // Button 1 means RUB under "ru" and USD otherwise, and the analytics event follows the
            // same choice.
            currency = if(Settings.locale == "ru"){
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToMoex)
                "RUB"
            } else {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToNasdaq)
                "USD"
            }
        }

        requireView().findViewById<ImageButton>(R.id.btn_2).setOnClickListener {
            count = 0
            requireView().findViewById<RecyclerView>(R.id.recycler_items).scrollToPosition(0)
            activeMarket = 2
            searchFilter(searchFilter)
            var tappedButtonName = resources.getResourceName(requireView().findViewById<ImageButton>(R.id.btn_2).id)
            setButtonStyle(tappedButtonName)
            // Mirror of button 1: USD under "ru", RUB otherwise.
            currency = if(Settings.locale == "ru"){
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToNasdaq)
                "USD"
            } else {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToMoex)
                "RUB"
            }
        }

        requireView().findViewById<ImageButton>(R.id.btn_3).setOnClickListener {
            count = 0
            requireView().findViewById<RecyclerView>(R.id.recycler_items).scrollToPosition(0)
            activeMarket = 3
            searchFilter(searchFilter)
            val tappedButtonName = resources.getResourceName(requireView().findViewById<ImageButton>(R.id.btn_3).id)
            setButtonStyle(tappedButtonName)
            // Button 3 uses USD whatever the locale.
            currency = "USD"
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToBrith)
        }

        // Set after setup, so any later view creation preselects market 1 even when it was false
        // this time.
        Settings.isHomeland = true
    }

    /**
     * Stores the filter, which the button handlers pass back in on each reload.
     */
    override fun searchFilter(filterCondition: String) {
        count = 0
        searchFilter = filterCondition

        // Fetches the first page of up to 100 stocks at offset 0. A null locale is sent as "ru",
        // and a failed request leaves the list unchanged.
        CoroutineScope(Job() + Web.handler).launch {
            val companies = SelneVioApp.instance.api
                .getSearchItems(
                    100,
                    Settings.locale ?: "ru",
                    getCurrentMarket(activeMarket),
                    "STOCK",
                    0,
                    Settings.sortType,
                    getSortType(),
                    filterCondition
                )
            // The result is handed to setData on the main thread, as a child of the same scope,
            // since the request runs off it.
            launch(Dispatchers.Main) { setData(companies) }
        }
    }

    /**
     * Same request as searchFilter except that count is sent as the offset where searchFilter
     * sends 0, and the result goes to updateData instead of setData.
     */
    override fun getUpdateData(searchFilter: String, count: Int) {
        CoroutineScope(Job() + Web.handler).launch {
            val companies = SelneVioApp.instance.api
                .getSearchItems(
                    100,
                    Settings.locale ?: "ru",
                    getCurrentMarket(activeMarket),
                    "STOCK",
                    count,
                    Settings.sortType,
                    getSortType(),
                    searchFilter
                )
            launch(Dispatchers.Main) { updateData(companies) }
        }
    }

    override fun onStop() {
        super.onStop()
        // The first visible row is saved only while viewPagerState is 0; the layout manager is
        // assumed to be a LinearLayoutManager, and the cast throws otherwise.
        if (Settings.viewPagerState == 0)
            Settings.scrollPosition = (requireView().findViewById<RecyclerView>(R.id.recycler_items).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
    }

    /**
     * When Settings.isAscending is true the order is ascending, otherwise it is descending.
     */
    private fun getSortType(): Enums.OrderType =
        if (Settings.isAscending) Enums.OrderType.ASC else Enums.OrderType.DESC

}
