/*
 * Wraps one Google Play Billing product, given by sku and skuType. Building an instance connects a
 * BillingClient, loads the product's details to build launch parameters, and registers purchases
 * the user already owns into DataCache and Settings. purchase() opens the Play purchase screen
 * once those parameters exist. The client's listener then acknowledges each item, sends analytics
 * chosen by type, reports the purchase to the backend and Qonversion, marks premium in Settings
 * and calls onPurchased last. Details arrive asynchronously, so calling purchase() before they
 * load does nothing.
 */
package com.selnevio.app.utils

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.android.billingclient.api.acknowledgePurchase
import com.selnevio.app.SelneVioApp
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import com.selnevio.app.data.PurchaseInfo
import com.selnevio.app.data.PurchasesInfo
import com.qonversion.android.sdk.Qonversion

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * type picks the analytics events and the PurchaseInfo kind recorded when a purchase completes:
 * UNLIMITED is stored as PRODUCT, MONTH and YEAR as SUBSCRIPTION.
 */
class Premium(
    val sku: String,
    val skuType: String,
    val type: PremiumType
) {
    /**
     * Assigned by setupBillings during init, so it is initialized as soon as construction returns.
     */
    lateinit var billingClient: BillingClient
    /**
     * Set in the fetchSubDetails callback before flowParams is built, so any flow started through
     * purchase() begins after it holds a value.
     */
    lateinit var skuDetails: SkuDetails
    var premiumPrice: String? = null
    @JvmName("premiumPriceOf") fun getPremiumPrice() = premiumPrice
    /**
     * Stays 0.0 until the details query returns, then holds the price converted from micros.
     */
    var premiumPriceToDouble: Double? = 0.0
    var currency: String? = null
    /**
     * Called by the purchase listener after Settings and analytics are updated; callers replace
     * the empty default.
     */
    var onPurchased: () -> Unit = {}
    /**
     * Chosen by the listener from type and the isXmas flag, then sent with from as its code.
     */
    var event: AnalyticsManager.Event? = null
    var promo: String = ""
    lateinit var userPurchase: PurchaseInfo
    var subPackage: Package? = null
    var flowParams: BillingFlowParams? = null
    lateinit var params: SkuDetailsParams
    /**
     * Stored by purchase() so the asynchronous listener can tag the bundle and the type-specific
     * event with the screen that started the purchase.
     */
    var from: String = ""

    enum class PremiumType {
        MONTH,
        YEAR,
        UNLIMITED
    }

    // Errors from background calls are ignored
    val handler = CoroutineExceptionHandler { _, _ ->
    }

    /**
     * Each new Premium opens its own billing connection using the application instance as context.
     */
    init {
        val app = SelneVioApp.getInstance()
        setupBillings(app)
    }

    /**
     * Only purchases in the PURCHASED state that are not yet acknowledged are acknowledged;
     * pending purchases are left for a later call. Play refunds purchases that are never
     * acknowledged. acknowledgePurchase is a suspending extension, so it runs inside a coroutine.
     */
    private fun handlePurchase(purchase: Purchase) {

        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                GlobalScope.launch {
                    if (billingClient != null) {
                        val acknowledgePurchaseResult =
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
                    }
                }
            }
        }
    }

    /**
     * A stored promo is sent to the API's trial call in a coroutine whose failures the handler
     * absorbs. The billing flow starts only when flowParams has been built; otherwise the call
     * returns without feedback.
     */
    fun purchase(activity: Activity, from: String) {
        this.from = from
        if (Settings.promo.isNotEmpty()) {
            CoroutineScope(Job() + handler).launch {
                val app = SelneVioApp.getInstance()
                app.api.trial(Settings.promo)
            }
        }
        flowParams?.let {
            billingClient.launchBillingFlow(activity, it)
        }
    }

    private fun setupBillings(context: Context) {
        // This listener receives every purchase update from flows this client launches.
        // enablePendingPurchases must be called before build.
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener { billingResult, sourceList ->

                val responseCode = billingResult.responseCode
                // Only updates carrying a real purchase time are processed
                if (responseCode == BillingClient.BillingResponseCode.OK && sourceList != null
                    && (sourceList[0]?.purchaseTime ?: 0L) != 0L
                ) {
                    for (source in sourceList) {
                        handlePurchase(source)
                    }
                    // Records the entry point and three A/B test flags, each false when DataCache
                    // has no value for it.
                    val bundle = Bundle().apply {
                        putString("code", from)
                        putBoolean(
                            Enums.AbTests.defaultStocks10.toString(),
                            DataCache.currentAbTests?.get(Enums.AbTests.defaultStocks10) ?: false
                        )
                        putBoolean(
                            Enums.AbTests.tutorialLucky.toString(),
                            DataCache.currentAbTests?.get(Enums.AbTests.tutorialLucky) ?: false
                        )
                        putBoolean(
                            Enums.AbTests.noResetPortfolio.toString(),
                            DataCache.currentAbTests?.get(Enums.AbTests.noResetPortfolio) ?: false
                        )
                    }
                    // Only the first purchase in the list is recorded. For example, type YEAR with
                    // isXmas true selects the Year Xmas event and a SUBSCRIPTION record.
                    when (type) {
                        PremiumType.MONTH -> {
                            event =
                                if (Settings.isXmas) AnalyticsManager.Event.NotificationPremiumPurchasedXmas
                                else AnalyticsManager.Event.NotificationPremiumPurchased
                            userPurchase = PurchaseInfo(
                                sourceList[0].sku,
                                sourceList[0]?.purchaseToken,
                                Enums.TypeSubscription.SUBSCRIPTION,
                                sourceList[0].purchaseTime
                            )
                        }
                        PremiumType.YEAR -> {
                            event =
                                if (Settings.isXmas) AnalyticsManager.Event.NotificationPremiumPurchasedYearXmas
                                else AnalyticsManager.Event.NotificationPremiumPurchasedYear
                            userPurchase = PurchaseInfo(
                                sourceList[0].sku,
                                sourceList[0]?.purchaseToken,
                                Enums.TypeSubscription.SUBSCRIPTION,
                                sourceList[0].purchaseTime
                            )
                        }
                        PremiumType.UNLIMITED -> {
                            event =
                                if (Settings.isXmas) AnalyticsManager.Event.NotificationPremiumPurchasedUnlimitXmas
                                else AnalyticsManager.Event.NotificationPremiumPurchasedUnlimit
                            userPurchase = PurchaseInfo(
                                sourceList[0].sku,
                                sourceList[0]?.purchaseToken,
                                Enums.TypeSubscription.PRODUCT,
                                sourceList[0].purchaseTime
                            )
                        }
                    }
                    // The common event is always sent. The type-specific event follows, with from
                    // as its code.
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationCommonPremiumPurchased)
                    event?.let { it1 ->
                        AnalyticsManager.sendEventWithCode(it1, from)
                        AnalyticsManager.sendFacebookEvent(it1)
                    }
                    // The guard keeps a missing record from throwing; every branch of the when
                    // above assigns one.
                    if (::userPurchase.isInitialized) {
                        sendCreateSubscription(PurchasesInfo(arrayListOf(userPurchase)))
                    }
                    Settings.premiumPurchased = true
                    if (Settings.isGeneratedPortfolio) {
                        AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationGetPremiumLuckyPortfolioGenerated)
                    }
                    // Stores this object's sku, not the sku reported by the purchase.
                    Settings.premiumType = sku
                    // Reads skuDetails, which has a value when the flow came from purchase(),
                    // because flowParams is built only after it is set.
                    trackPurchase(skuDetails, sourceList[0])
                    onPurchased()
                }
            }.build()

        // Connection is asynchronous. Everything below runs only after setup reports back.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // On any response other than OK, flowParams stays null and owned purchases are not
                // restored, so purchase() does nothing.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    fetchSubDetails(sku) { sku ->
                        skuDetails = sku
                        premiumPrice = sku.price
                        // priceAmountMicros is the price times one million, so 4990000 gives 4.99.
                        premiumPriceToDouble = sku.priceAmountMicros.toDouble() / 1_000_000
                        currency = sku.priceCurrencyCode
                        flowParams =
                            BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build()
                    }

                    // Returns owned items from the Play cache synchronously, one query for
                    // subscriptions and one for one-time products.
                    val subs = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                    val inapp = billingClient.queryPurchases(BillingClient.SkuType.INAPP)

                    if (subs.purchasesList != null) {
                        for (purchase in subs.purchasesList ?: listOf()) {
                            handlePurchase(purchase)
                            val info = PurchaseInfo(
                                purchase.sku,
                                purchase.purchaseToken,
                                Enums.TypeSubscription.SUBSCRIPTION,
                                purchase.purchaseTime
                            )
                            // The contains check stops duplicate entries when several Premium
                            // instances run setup against the same DataCache.
                            if (!DataCache.purchases.contains(info))
                                DataCache.purchases.add(info)
                            // After both loops, premiumType holds the sku of the last owned item
                            // visited. In-app items are visited after subscriptions, so they win.
                            Settings.premiumType = purchase.sku
                        }
                    }
                    if (inapp.purchasesList != null) {
                        for (purchase in inapp.purchasesList ?: listOf()) {
                            handlePurchase(purchase)
                            val info = PurchaseInfo(
                                purchase.sku,
                                purchase.purchaseToken,
                                Enums.TypeSubscription.PRODUCT,
                                purchase.purchaseTime
                            )
                            if (!DataCache.purchases.contains(info))
                                DataCache.purchases.add(info)
                            Settings.premiumType = purchase.sku
                        }
                    }

                }
            }
        })
    }

    /**
     * Requests details for a single sku of skuType. The callback fires only with the first result,
     * and never when the list is null or empty, whatever the response code.
     */
    fun fetchSubDetails(
        sku: String,
        callback: (skuDetail: SkuDetails) -> Unit
    ) {
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(listOf(sku)).setType(skuType)
        billingClient.querySkuDetailsAsync(params.build(),
            object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(
                    responseCode: BillingResult,
                    skuDetails: MutableList<SkuDetails>?
                ) {
                    if (skuDetails.isNullOrEmpty()) {
                        return
                    }

                    callback.invoke(skuDetails[0])
                }
            }
        )
    }

    /**
     * Runs in its own scope, so the listener does not wait for the network. The handler swallows
     * failures.
     */
    private fun sendCreateSubscription(purchases: PurchasesInfo) {
        CoroutineScope(Job() + handler).launch {
            Web.sendPurchases(purchases)
        }
    }

    /**
     * If Qonversion.getInstance() returns null, the safe call skips tracking.
     */
    private fun trackPurchase(skuDetails: SkuDetails, purchase: Purchase) {
        Qonversion.getInstance()?.purchase(
            skuDetails,
            purchase
        )
    }
}
