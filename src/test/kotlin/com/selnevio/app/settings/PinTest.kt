/*
 * Robolectric tests drive PinActivity through its keypad: setting, changing and removing a PIN,
 * the check at app start, the lock after three wrong tries and fingerprint unlock. open builds the
 * screen with the login extra and at most one mode extra. type waits until the keypad accepts taps
 * again, taps the digit buttons by their labels and idles the looper. Results are read from
 * Settings.pin and Settings.needPin, from the pin_tw prompt, and from whether the activity
 * finishes or sets a result. Some endings run as delayed tasks, so the tests move the main
 * looper's clock forward with idleFor.
 */
package com.selnevio.app.settings

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import org.robolectric.RuntimeEnvironment
import com.selnevio.app.Backend
import com.selnevio.app.R
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.PinActivity
import com.selnevio.app.activities.SplashActivity
import com.selnevio.app.utils.Settings
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class PinTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Backend.begin()

    /** Opens the PIN screen the way a settings row does: with the login flag and one mode flag. */
    private fun open(mode: String?): PinActivity {
        // "do_you_need_login" is always set. The mode string becomes an extra key with the value
        // true. A null mode adds no extra, which gives the plain unlock screen used by the lock
        // and fingerprint tests.
        val intent = Intent(app, PinActivity::class.java).putExtra("do_you_need_login", true)
        mode?.let { intent.putExtra(it, true) }
        return Robolectric.buildActivity(PinActivity::class.java, intent).setup().get()
    }

    /**
     * The pin_tw prompt text, which names the step the screen expects next.
     */
    private fun PinActivity.label() = findViewById<TextView>(R.id.pin_tw).text.toString()

    /** Taps four digits once the keypad takes taps again (after the dots are reset); a wrong PIN locks the keypad for a while. */
    private fun PinActivity.type(pin: String, wrong: Boolean = false) {
        val keys = findViewById<ConstraintLayout>(R.id.keyboard_layout)
        val dots = findViewById<LinearLayout>(R.id.pin_dots)
        // The digit keys are the FrameLayout children of the keyboard layout, and filterIsInstance
        // drops every other child. Each key's first child is a Button labelled with its digit.
        val digits = (0 until keys.childCount).map { keys.getChildAt(it) }.filterIsInstance<FrameLayout>()
        // Waits for the state after a reset: the entered pin is cleared, every key is clickable
        // and four dots are shown. Digits tapped earlier would be lost or added to the previous
        // entry.
        waitFor { this.pin.isEmpty() && digits.all { it.isClickable } && dots.childCount == 4 }
        // first throws if no key is labelled with that digit.
        for (d in pin) digits.first { (it.getChildAt(0) as Button).text == d.toString() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A wrong entry makes the keys unclickable for a while. Waiting for that here means the
        // next type call waits for them to come back, instead of passing at once on the old
        // clickable state.
        if (wrong) waitFor { !digits[0].isClickable }
    }

    @Test
    fun pinIsSetChangedAndRemoved() {
        val set = open("set_pin")
        set.type("1234")
        // Set mode asks for the PIN twice. The matching second entry saves it and sets needPin.
        set.type("1234")
        assertTrue(Settings.needPin)
        assertEquals("1234", Settings.pin)
        // The screen closes through a delayed task, and three seconds of looper time lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(set.isFinishing)

        val change = open("pin_request")
        assertEquals(app.getString(R.string.pin_old), change.label())
        // Change mode first asks for the old PIN (the pin_old prompt). After the right one it
        // switches to pin_request and takes the new PIN twice.
        change.type("1234")
        waitFor { change.label() == app.getString(R.string.pin_request) }
        change.type("5678")
        change.type("5678")
        assertEquals("5678", Settings.pin)

        val remove = open("remove_pin")
        // Remove mode takes the current PIN and turns needPin off.
        remove.type("5678")
        assertFalse(Settings.needPin)
    }

    @Test
    fun disablingThePinClosesTheScreen() {
        Settings.pin = "1234"
        Settings.needPin = true
        // Opened with pin_enabled false and no login extra: the right PIN turns the PIN off, and
        // the screen then closes after a delay.
        val intent = Intent(app, PinActivity::class.java).putExtra("pin_enabled", false)
        val a = Robolectric.buildActivity(PinActivity::class.java, intent).setup().get()
        a.type("1234")
        assertFalse(Settings.needPin)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(a.isFinishing)
    }

    @Test
    fun aDifferentRepeatStartsOver() {
        val a = open("set_pin")
        a.type("1234")
        assertEquals(app.getString(R.string.pin_repeat), a.label())
        // A repeat that differs from the first entry returns to pin_request and saves nothing. The
        // next pair of entries starts over.
        a.type("4321")
        assertEquals(app.getString(R.string.pin_request), a.label())
        assertFalse(Settings.needPin)
        a.type("4321")
        a.type("4321")
        assertEquals("4321", Settings.pin)
    }

    /** The app's start asks for the PIN; a wrong one keeps the user out, the right one opens the main screen. */
    @Test
    fun startAsksForThePin() {
        Settings.pin = "1234"
        Settings.needPin = true
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With needPin set, SplashActivity starts the PIN screen for a result, and that same
        // intent builds the PinActivity below.
        val request = shadowOf(splash).nextStartedActivityForResult
        assertEquals(PinActivity::class.java.name, request.intent.component?.className)
        val pin = Robolectric.buildActivity(PinActivity::class.java, request.intent).setup().get()
        pin.type("1111", wrong = true)
        assertFalse(pin.isFinishing)
        pin.type("1234")
        assertTrue(pin.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pin).resultCode)
        // The PIN screen's result intent is handed back to the splash screen, which then starts
        // MainActivity.
        shadowOf(splash).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(pin).resultIntent)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test
    fun threeWrongPinsLockForAMinute() {
        Settings.pin = "1234"
        Settings.needPin = true
        // the system binds the screen's timer service: the test plays that part
        val timer = Robolectric.buildService(PinActivity.Timer::class.java).create().get()
        // Registering the Timer's binder for that component makes the activity's bindService reach
        // this Timer instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PinActivity.Timer::class.java), timer.binder)
        val a = open(null)
        a.type("1111", wrong = true)
        a.type("2222", wrong = true)
        // The third wrong PIN is typed without the wrong flag, because the lock checked below is
        // what follows it.
        a.type("3333")
        timer.onBind(Intent(app, PinActivity.Timer::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        val dots = a.findViewById<LinearLayout>(R.id.pin_dots)
        // In the locked state the first child of the dots row is a TextView.
        assertTrue(dots.getChildAt(0) is TextView)
        // locked: even the right PIN is not taken
        a.findViewById<ConstraintLayout>(R.id.keyboard_layout).getChildAt(0).performClick()
        // The tap on the keyboard's first child adds nothing to the entered pin while the screen
        // is locked.
        assertEquals("", a.pin)
        // 61 seconds of looper time runs past the one-minute lock, so the right PIN is taken
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        a.type("1234")
        assertTrue(a.isFinishing)
    }

    @Test
    fun fingerprintUnlocksWhereTheHardwareHasOne() {
        Settings.pin = "1234"
        Settings.needPin = true
        // The fingerprint path needs the feature flag, detected hardware and at least one enrolled
        // fingerprint, all set on the shadows before the screen opens.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        val fm = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        fm.setIsHardwareDetected(true)
        fm.setDefaultFingerprints(1)
        val a = open(null)
        // The shadow reports success to the callback the screen registered while opening. The
        // screen then finishes with RESULT_OK.
        fm.authenticationSucceeds()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }
}
