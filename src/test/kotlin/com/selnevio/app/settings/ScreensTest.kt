/*
 * Robolectric tests for the FAQ, tutorial, paywall and premium bonus screens. Store offers come
 * from BillingClient's test hooks: testAddSkuDetails puts a subscription in the store, and
 * PremiumProducts.init must run after it so the offer is read. tearDown's testReset clears those
 * hooks after every test, so an offer added in one test does not reach the next. Purchase buttons
 * are tapped, but no purchase completes, so the tests check that premium stays off and that the
 * screen stays open.
 */
package com.selnevio.app.settings

import android.app.Application
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.selnevio.app.Backend
import com.selnevio.app.R
import com.selnevio.app.activities.FaqActivity
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.activities.PremiumBonusActivity
import com.selnevio.app.activities.TutorialActivity
import com.selnevio.app.utils.PremiumProducts
import com.selnevio.app.utils.Settings
import net.cachapa.expandablelayout.ExpandableLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** FAQ, tutorial, paywall and bonus screen. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Backend.begin()

    @After
    fun tearDown() = BillingClient.testReset()

    @Test
    fun faqAnswersOpenAndClose() {
        val a = Robolectric.buildActivity(FaqActivity::class.java).setup().get()
        // The answer is an ExpandableLayout that its row button toggles: the first click expands
        // it and the second collapses it.
        val answer = a.findViewById<ExpandableLayout>(R.id.faq_1_answer)
        assertFalse(answer.isExpanded)
        a.findViewById<View>(R.id.btn_faq1).performClick()
        assertTrue(answer.isExpanded)
        a.findViewById<View>(R.id.btn_faq1).performClick()
        assertFalse(answer.isExpanded)
    }

    /** The store offers the month with a trial; a test's own call puts it on sale. */
    private fun onSale() {
        // Prices are given in micros, so 4_900_000 is 4.90 in the currency "USD", matching the
        // "$4.90" text.
        BillingClient.testAddSkuDetails(BillingClient.SkuType.SUBS, SkuDetails("month_premium_490", "$4.90", 4_900_000, "USD"))
        // init runs after the offer is added, so the tutorial and paywall see the sale.
        PremiumProducts.init()
    }

    @Test
    fun tutorialPagesToTheEndAndItsTrialOfferEndsUnpaid() {
        val plain = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        val next = plain.findViewById<Button>(R.id.next)
        // Four clicks move from page 0 to page 4, the last page. Without an offer, the next click
        // finishes the tutorial.
        repeat(4) { next.performClick() }
        assertEquals(4, plain.findViewById<ViewPager>(R.id.viewpager).currentItem)
        next.performClick()
        assertTrue(plain.isFinishing)

        onSale()
        val offer = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        repeat(4) { offer.findViewById<Button>(R.id.next).performClick() }
        // With the offer on sale, the last page's button shows the days_trial_month text with the
        // price. Tapping it starts the purchase rather than finishing the screen.
        assertEquals(app.getString(R.string.days_trial_month, "$4.90"), offer.findViewById<Button>(R.id.next).text.toString())
        offer.findViewById<Button>(R.id.next).performClick()
        assertFalse(Settings.isPremiumPurchased())
        assertFalse(offer.isFinishing)
    }

    @Test
    fun paywallShowsTheOffersAndAPurchaseEndsUnpaid() {
        // premium_150 costs 1_500_000 micros, which is 1.50 and matches "$1.50".
        BillingClient.testAddSkuDetails(BillingClient.SkuType.SUBS, SkuDetails("premium_150", "$1.50", 1_500_000, "USD"))
        PremiumProducts.init()
        val intent = android.content.Intent(app, PremiumActivity::class.java).putExtra("from", "settings")
        val a = Robolectric.buildActivity(PremiumActivity::class.java, intent).setup().get()
        // text_month is filled from days_trial_month_sale with an empty first argument and the
        // price as the second.
        assertEquals(app.getString(R.string.days_trial_month_sale, "", "$1.50"), a.findViewById<android.widget.TextView>(R.id.text_month).text.toString())
        a.findViewById<View>(R.id.btn_month).performClick()
        assertFalse(Settings.isPremiumPurchased())
        assertFalse(a.isFinishing)
    }

    @Test
    fun bonusScreenListsWhatPremiumGives() {
        // The flag is set before the screen is built, so the screen opens as it does for a
        // subscriber.
        Settings.premiumPurchased = true
        val a = Robolectric.buildActivity(PremiumBonusActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.recycler_features)
        // The feature list has seven rows.
        assertEquals(7, list.adapter!!.itemCount)
    }
}
