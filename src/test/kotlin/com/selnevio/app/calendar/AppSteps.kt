/*
 * Shared steps for the calendar and news tests. begin gives each test a new backend session and
 * resets the DataCache state that would otherwise carry over. startMain launches MainActivity with
 * the splash screen's extra and waits until the profile is loaded. waitUntil and idle pump the
 * main looper in real time, and buy writes backdated holdings straight through the API.
 */
package com.selnevio.app.calendar

import android.content.Intent
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selnevio.app.Backend
import com.selnevio.app.R
import com.selnevio.app.SelneVioApp
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.Item
import com.selnevio.app.data.Profile
import com.selnevio.app.utils.Settings
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Steps shared by the calendar and news tests: a fresh session, the app started as the splash screen starts it, waiting. */
abstract class AppSteps {

    fun begin() {
        // DataCache is an object that outlives one test's Application
        Backend.begin()
        // With an empty profile, startMain's wait only passes once a new profile has loaded.
        DataCache.profile = Profile.emptyProfile
        DataCache.dividendsData.clear()
        DataCache.news.clear()
        DataCache.isFirstStart = true
        MainActivity.tabsHistory.clear()
    }

    /**
     * Idles before each check and throws AssertionError after ms of wall time, 10 s by default.
     */
    fun waitUntil(what: String, ms: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Pumps the looper for ms of wall time whatever happens, 500 ms by default.
     */
    fun idle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10) }
    }

    val api get() = SelneVioApp.instance.api

    /**
     * Takes the first portfolio that is not the total one; first() throws if there is none.
     */
    fun portfolioId() = runBlocking { api.getProfile() }.portfolios.first { !it.isTotal() }.id

    /** Holdings bought two years ago, so that every payout of this year counts them. */
    fun buy(companyId: Int, count: Float) = runBlocking {
        // Buys at price 10.0 with a time 2 × 366 days back: 732 × 86,400,000 = 63,244,800,000 ms,
        // done in Long because of 2L.
        api.addItem(portfolioId(), Item(companyId, 10.0, count, null, false, System.currentTimeMillis() - 2L * 366 * 86400000, null))
    }

    fun startMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("from", "splash")).setup().get()
        waitUntil("profile") { DataCache.profile.portfolios?.isNotEmpty() == true }
        idle()
        return main
    }

    fun MainActivity.tab(id: Int) {
        // Setting selectedItemId runs the bottom bar's selection listener as a tap would; idle
        // lets the switch finish.
        findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = id
        idle()
    }

    fun <T : View> View.v(id: Int): T = findViewById(id)
}
