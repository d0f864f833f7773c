/*
 * Polls cond while idling the main looper, where background work posts its results. It sleeps 10
 * ms between tries and throws AssertionError once timeoutMs of wall-clock time has passed.
 */
package com.selnevio.app.settings

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds (coroutines run on real threads against the stand-in backend). */
fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in $timeoutMs ms")
        Thread.sleep(10)
    }
}
