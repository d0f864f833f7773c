/*
 * Follows app start from SplashActivity, with begin opening no session, so the splash must get one
 * itself. Without a PIN, the splash starts MainActivity marked as coming from the splash, and
 * startMain continues from that intent. With a PIN, it first starts PinActivity for a result and
 * goes on only after that result is fed back.
 */
package com.selnevio.app.main

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selnevio.app.R
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.PinActivity
import com.selnevio.app.activities.SplashActivity
import com.selnevio.app.utils.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : MainTestBase() {

    /**
     * Without a session from begin, Settings.sid gets filled only by the splash, which the first
     * test checks.
     */
    @Before
    fun setUp() = begin(session = false)

    /**
     * Pumps the looper until the splash has started its next screen; the intent is consumed, so a
     * later call waits for a newer one.
     */
    private fun splashNext(splash: SplashActivity): Intent {
        var next: Intent? = null
        waitUntil("splash to go on") { next = shadowOf(splash).nextStartedActivity; next != null }
        return next!!
    }

    @Test
    fun withoutPinTheSplashGetsASessionAndOpensThePortfolio() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = splashNext(splash)
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("splash", next.getStringExtra("from"))
        assertTrue(Settings.sid.isNotEmpty())
        assertTrue(splash.isFinishing)

        val main = startMain(next)
        assertEquals(firstPortfolio().name, main.view<TextView>(R.id.txt_name).text.toString())
        assertEquals(R.id.portfolio_menu_item, main.view<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_nav).selectedItemId)
    }

    @Test
    fun withAPinThePinScreenComesFirstAndOnlyTheRightPinGoesOn() {
        // A stored PIN with needPin set sends the splash to PinActivity instead of MainActivity.
        Settings.pin = "1234"
        Settings.needPin = true
        val splashCtl = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val pinIntent = splashNext(splashCtl.get())
        assertEquals(PinActivity::class.java.name, pinIntent.component?.className)

        val pin = Robolectric.buildActivity(PinActivity::class.java, pinIntent).setup().get()
        // Types each digit by clicking the keyboard cell whose first child is a Button labelled
        // with that digit; first throws if no cell matches.
        fun type(code: String) = code.forEach { d ->
            val keys = pin.findViewById<ConstraintLayout>(R.id.keyboard_layout)
            (0 until keys.childCount).map { keys.getChildAt(it) }
                .first { it is FrameLayout && (it.getChildAt(0) as? Button)?.text == d.toString() }.performClick()
            idle(50)
        }
        // A wrong PIN leaves the screen open, and the 1000 ms idle gives the rejection time to
        // run.
        type("9999")
        idle(1000)
        assertTrue(!pin.isFinishing)
        type("1234")
        waitUntil("pin accepted") { pin.isFinishing }
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(pin).resultCode)

        // Until the result is delivered the splash starts nothing more; receiveResult hands it
        // PinActivity's RESULT_OK, after which it starts MainActivity.
        assertNull(shadowOf(splashCtl.get()).nextStartedActivity)
        shadowOf(splashCtl.get()).receiveResult(pinIntent, shadowOf(pin).resultCode, shadowOf(pin).resultIntent)
        val main = splashNext(splashCtl.get())
        assertEquals(MainActivity::class.java.name, main.component?.className)
    }
}
