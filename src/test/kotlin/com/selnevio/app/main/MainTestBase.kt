/*
 * Tests call begin in their @Before before touching the API, seed holdings with buy, and then open
 * the screen with startMain. waitUntil and idle advance the main looper by fake time, while real
 * sleeps give background coroutines their turn. DataCache.profile is the shared state that
 * startMain watches: a new object reference there is its sign that a load has finished.
 */
package com.selnevio.app.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.selnevio.app.Backend
import com.selnevio.app.SelneVioApp
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.Item
import com.selnevio.app.data.Profile
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Shared steps of the main-screen tests: a fresh backend session, the app's static caches emptied,
 * and waiting by running the main looper while the app's coroutines talk to the stand-in backend.
 */
abstract class MainTestBase {

    fun begin(session: Boolean = true) {
        // DataCache is an object that outlives one test's Application
        Backend.begin(session)
        // The empty profile gives startMain a reference to compare against, and isFirstStart and
        // tabsHistory are put back the way a newly started process has them.
        DataCache.profile = Profile.emptyProfile
        DataCache.isFirstStart = true
        MainActivity.tabsHistory.clear()
    }

    /**
     * Real time bounds the wait. Each round advances the main looper by 20 ms and checks cond,
     * then sleeps 10 ms so other threads can make progress. If cond is still false after ms (8000
     * by default), it fails with the what label.
     */
    fun waitUntil(what: String = "condition", ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Runs the same rounds as waitUntil with no condition and returns after 300 ms of real time,
     * whether or not the work has settled.
     */
    fun idle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    val api get() = SelneVioApp.instance.api

    /** The first portfolio of this session's user, as the backend returns it. */
    fun firstPortfolio() = runBlocking { api.getProfile() }.portfolios.first { !it.isTotal() }

    /**
     * Item takes the price before the count, the reverse of this function's parameter order.
     */
    fun buy(portfolioId: Int, companyId: Int, count: Float, price: Double) = runBlocking {
        api.addItem(portfolioId, Item(companyId, price, count, null, false, null, null))
    }

    /**
     * Starts MainActivity as the splash screen does, follows its restart when the set of portfolios
     * changes (which may come after the profile is in, once the chart is loaded too), and waits for its load.
     */
    fun startMain(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("from", "splash")): MainActivity {
        // DataCache.profile is compared by reference, so any newly assigned profile, even an equal
        // one, counts as loaded.
        var loaded = DataCache.profile
        var main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        do {
            waitUntil("portfolio loaded") {
                // A finishing activity has restarted itself. The started intents are drained until
                // one for MainActivity appears, stopping at the first null, and that intent is
                // built in its place with a new snapshot of the profile.
                if (main.isFinishing) generateSequence { shadowOf(main).nextStartedActivity }
                    .firstOrNull { it.component?.className == MainActivity::class.java.name }?.let {
                        loaded = DataCache.profile
                        main = Robolectric.buildActivity(MainActivity::class.java, it).setup().get()
                    }
                !main.isFinishing && DataCache.profile !== loaded
            }
            // The extra 500 ms lets a restart that comes after the load show up before the loop
            // checks again.
            idle(500)
        } while (main.isFinishing)
        // the tutorial and other first-start screens are not what the tests look at
        while (shadowOf(main).nextStartedActivity != null) Unit
        return main
    }

    fun <T : View> Activity.view(id: Int): T = findViewById(id)
}
