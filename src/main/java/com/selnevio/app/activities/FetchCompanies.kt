/*
 * Fetches a page of companies for CompaniesActivity from the app API, using the current screener
 * settings and the activity's market, asset type and sort. It then hands the page to the activity
 * on the main thread, which either replaces or extends its list.
 */
package com.selnevio.app.activities

import com.selnevio.app.SelneVioApp
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A new search: the first page replaces the list.
 */
suspend fun CoroutineScope.loadSearchFilter(activity: CompaniesActivity, month: Long?) =
    loadUpdateData(activity, activity.count, activity.searchFilter, month, true)

suspend fun CoroutineScope.loadUpdateData(activity: CompaniesActivity,
                                          count: Int,
                                          searchFilter: String?,
                                          month: Long?,
                                          isNewSearch: Boolean = false) {
    // The time is stored on the activity so that the analytics event below can report how long the
    // request and display took.
    activity.startTime = CalendarUtils.getCurrentTimeInMillis()
    val strings = Settings.currentScreener.sectorList
    // joinToString uses a comma and space, so [A, B] becomes "A, B"; a null or empty list is sent
    // as null.
    val sectors = if (strings != null) {
        strings.joinToString()
    } else {
        null
    }
    val api = SelneVioApp.instance.api
    val items = api.getSearchItems(
        100,
        Settings.getLocale() ?: "ru",
        activity.getMarket(),
        activity.getAssetType(),
        count,
        Settings.getSortType(),
        activity.getSortType(),
        searchFilter,
        month ?: Settings.currentScreener.paymentMonth,
        Settings.currentScreener.priceFrom,
        Settings.currentScreener.priceTo,
        Settings.currentScreener.yieldFrom,
        Settings.currentScreener.yieldTo,
        if (sectors.isNullOrEmpty()) null else sectors
    )
    // A null result changes nothing, so the list and total count keep their earlier values.
    if (items != null) {
        launch(Dispatchers.Main) {
            if (isNewSearch) activity.setData(items) else activity.updateData(items)
            activity.setTotalCount(items.totalCount)
            AnalyticsManager.sendEventWithCode(
                AnalyticsManager.Event.NotificationOpeningTimeSearch, "${CalendarUtils.getCurrentTimeInMillis() - activity.startTime}"
            )
        }
    }
}
