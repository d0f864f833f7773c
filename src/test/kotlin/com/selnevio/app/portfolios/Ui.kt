/*
 * Helpers for Robolectric tests that drive the app's screens against StubServer. begin prepares a
 * session and a cached profile, and it must run before a screen opens. waitFor and fragment pump
 * the main looper while background work lands. texts, started and assertPaywall read what a screen
 * shows or launched; assertPaywall expects PremiumActivity opened from the add_portfolio path.
 */
package com.selnevio.app.portfolios

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.selnevio.app.Backend
import com.selnevio.app.SelneVioApp
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Profile
import com.selnevio.app.utils.Settings
import com.selnevio.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until cond holds: the app's coroutines run on real threads against the stand-in backend. */
fun waitFor(what: String, cond: () -> Boolean) {
    // Ten-second deadline. The condition is checked before the deadline, so a condition that turns
    // true on the last pass still returns.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        // check throws IllegalStateException naming what, which fails the calling test.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** A fresh user as the app starts one: a session, then the profile in the cache; premium: the backend's user is a subscriber. */
fun begin(premium: Boolean) {
    Backend.begin()
    if (premium) StubServer.subscribe(Settings.sid, "YEARLY")
    // Both settings are pinned to fixed values so every test opens its screens from the same
    // settings.
    Settings.showAutoHistory = false
    Settings.choosePortfolioPosition = 0
    runBlocking { Web.requestProfile() }
}

/** The user's portfolios as the backend holds them, read through the app's Api. */
fun serverProfile(): Profile = runBlocking { SelneVioApp.instance.api.getProfile() }

@Suppress("UNCHECKED_CAST")
fun <T : Fragment> FragmentActivity.fragment(tag: String): T {
    // A tag can resolve before the fragment's view exists. Waiting for the view lets callers use
    // requireView at once.
    waitFor("fragment $tag") { supportFragmentManager.findFragmentByTag(tag)?.view != null }
    return supportFragmentManager.findFragmentByTag(tag) as T
}

fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

/**
 * Walks depth-first: a TextView's own text comes before its children's, and children come in index
 * order. For example, a row holding a title TextView and a price TextView gives [title, price].
 */
fun View.texts(): List<String> =
    (if (this is TextView) listOf(text.toString()) else emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).texts() } } ?: emptyList())

/** The next screen the activity started: its class and its "from" tag, as the paywall reads it. */
fun Activity.started(): Intent = shadowOf(this).nextStartedActivity ?: error("nothing started")

fun assertPaywall(i: Intent) {
    assertEquals("com.selnevio.app.activities.PremiumActivity", i.component?.className)
    assertEquals("add_portfolio", i.getStringExtra("from"))
}
