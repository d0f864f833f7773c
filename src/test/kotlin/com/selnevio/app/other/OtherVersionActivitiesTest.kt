package com.selnevio.app.other

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.selnevio.app.Backend
import com.selnevio.app.R
import com.selnevio.app.activities.PieChartActivity
import com.selnevio.app.activities.SettingsActivity
import com.selnevio.app.activities.portfolio_item.ReviewItemFragment
import com.selnevio.app.adapters.ReviewAdapter
import com.selnevio.app.analytics.fillPortfolio
import com.selnevio.app.analytics.idleUntil
import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The screens of the other version that nothing opens: each starts, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class OtherVersionActivitiesTest {

    @Before
    fun setUp() {
        Backend.begin()
        fillPortfolio()
    }

    private fun <T : Activity> start(cls: Class<T>, extras: Intent.() -> Unit = {}): T =
        Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls).apply(extras)).setup().get()

    /** The holding as the old screens receive it: Northwind Energy, 10 shares. */
    private val company: Intent.() -> Unit = { putExtra("company", Gson().toJson(DataCache.getAssetById(1))) }

    @Test
    fun settingsActivityStarts() {
        val act = start(SettingsActivity::class.java)
        assertEquals(Settings.currency, act.findViewById<TextView>(R.id.tv_currency).text.toString())
        assertFalse(act.isFinishing)
    }

    @Test
    fun pieChartActivityStarts() {
        val act = start(PieChartActivity::class.java) {
            putExtra("start_time", CalendarUtils.startDate.time).putExtra("end_time", CalendarUtils.endDate.time)
        }
        assertTrue(idleUntil { act.findViewById<RecyclerView>(R.id.analytic_recycler).adapter!!.itemCount > 0 })
        assertFalse(act.isFinishing)
    }

    /** Started bare: with a holding it would host the asset pages, which belong to AssetActivity (they cast to it). */
    @Test
    fun assetPortfolioItemActivityStarts() {
        val act = start(com.selnevio.app.activities.asset.PortfolioItemActivity::class.java)
        assertTrue(idleUntil { act.findViewById<ViewPager>(R.id.viewPager) != null })
        assertFalse(act.isFinishing)
    }

    @Test
    fun portfolioItemActivityStarts() {
        val act = start(com.selnevio.app.activities.portfolio_item.PortfolioItemActivity::class.java, company)
        assertTrue(idleUntil { act.findViewById<EditText>(R.id.edit_amount)?.text?.toString() == "10" })
        assertFalse(act.isFinishing)
    }

    @Test
    fun portfolioItemReviewDrawsARecycledRowOfAFuturePayoutAsFuture() {
        val act = start(com.selnevio.app.activities.portfolio_item.PortfolioItemActivity::class.java, company)
        val rv = { act.supportFragmentManager.fragments.filterIsInstance<ReviewItemFragment>().single().view?.findViewById<RecyclerView>(R.id.asset_payouts) }
        assertTrue(idleUntil { (rv()?.adapter?.itemCount ?: 0) > 0 })
        val adapter = rv()!!.adapter as ReviewAdapter
        val now = System.currentTimeMillis()
        val holder = adapter.createViewHolder(rv()!!, 0)
        adapter.bindViewHolder(holder, adapter.dividends.indexOfFirst { it.date.toEpochMilli() < now })
        adapter.bindViewHolder(holder, adapter.dividends.indexOfFirst { it.date.toEpochMilli() > now })
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.frame).visibility)
        assertEquals(1f, holder.itemView.findViewById<View>(R.id.card).alpha)
    }
}
