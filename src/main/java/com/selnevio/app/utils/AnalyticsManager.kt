/*
 * Turns every analytics call into a single info-level log line made of the event's enum name, with
 * extra fields for some calls. The object holds no state, so its senders can be called from any
 * screen in any order, and none of them can fail apart from the log call itself.
 */
package com.selnevio.app.utils

import android.util.Log

/**
 * The app's analytics events. No analytics service is had, so each event is written to the app's
 * log under the tag "Analytics".
 */
object AnalyticsManager {

    /**
     * The log line uses each constant's name exactly as written, so renaming a constant changes
     * what is logged. Odd spellings stay as they are.
     */
    enum class Event {
        NotificationAddActive,
        NotificationAddItemFromNews,
        NotificationAddItemFromWebView,
        NotificationBrokerRating,
        NotificationChooseCalendar,
        NotificationChooseNews,
        NotificationChoosePortfolio,
        NotificationChooseSearch,
        NotificationChooseSettings,
        NotificationCommonPremiumPurchased,
        NotificationEditTaxInSettings,
        NotificationGetPremiumLuckyPortfolioGenerated,
        NotificationGoToFeedback,
        NotificationGoToTelegram,
        NotificationGoToTwitter,
        NotificationLuckyPortfolioFromAllPortfolios,
        NotificationLuckyPortfolioGenerated,
        NotificationOpeningTimeSearch,
        NotificationPortfolioAdded,
        NotificationPremiumPurchased,
        NotificationPremiumPurchasedUnlimit,
        NotificationPremiumPurchasedUnlimitXmas,
        NotificationPremiumPurchasedXmas,
        NotificationPremiumPurchasedYear,
        NotificationPremiumPurchasedYearXmas,
        NotificationRecommendationAddAsset,
        NotificationSharePortfolio,
        NotificationSubscriptionTap,
        NotificationSuccessfulLogin,
        NotificationSuccessfulLogout,
        NotificationTapFilter,
        NotificationTapInTheList,
        NotificationTapNews,
        NotificationTapToAddItemHeader,
        NotificationTapToAddPortfolioBottom,
        NotificationTapToAddPortfolioHeader,
        NotificationTapToAnalyticsHeader,
        NotificationTapToBrith,
        NotificationTapToBrokers,
        NotificationTapToCalendarForItem,
        NotificationTapToChangeCurrency,
        NotificationTapToDarkTheme,
        NotificationTapToEditHeader,
        NotificationTapToItemMenu,
        NotificationTapToLightTheme,
        NotificationTapToMoex,
        NotificationTapToNasdaq,
        NotificationTapToPortfoliosHeader,
        NotificationTapToPrice,
        NotificationTapToSwAds,
        NotificationTapToTaxes,
        NotificationTapToTaxesHeader
    }

    /**
     * Shared by all four senders, so a single tag filter catches every line.
     */
    private const val TAG = "Analytics"

    /**
     * Logs only the bare enum name, e.g. sendEvent(NotificationTapFilter) writes
     * "NotificationTapFilter".
     */
    fun sendEvent(event: Event) {
        Log.i(TAG, event.name)
    }

    /**
     * Appends the code as "code=<code>", e.g. code "X" with NotificationTapToPrice logs
     * "NotificationTapToPrice code=X".
     */
    fun sendEventWithCode(event: Event, code: String) {
        Log.i(TAG, "${event.name} code=$code")
    }

    /**
     * There is no separate channel: the event is logged just as sendEvent logs it, only with a
     * fixed suffix in parentheses.
     */
    fun sendFacebookEvent(event: Event) {
        Log.i(TAG, "${event.name} (facebook)")
    }

    /**
     * The rating goes through Double's toString, so 4.0 prints as "rating=4.0".
     */
    fun sendRatingBroker(event: Event, broker: String, rating: Double) {
        Log.i(TAG, "${event.name} broker=$broker rating=$rating")
    }
}
