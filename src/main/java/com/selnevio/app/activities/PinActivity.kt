/*
 * Runs a four-digit PIN screen that sets, confirms, changes, checks or removes a stored PIN,
 * driven by a state picked from the launching intent and the saved PIN. Each keypad tap appends a
 * digit and fills a dot, and the fourth digit routes to confirm() or checkPin() by state. Three
 * wrong entries store a start time and bind the nested Timer service, which counts down and
 * broadcasts ticks and a finish event. The receivers registered in onResume swap the dot row for a
 * countdown text and restore it when the lockout ends. In the COMMON state a fingerprint match can
 * also accept the user.
 */
package com.selnevio.app.activities

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.dialogs.PinDialog
import com.selnevio.app.extensions.animate
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Settings
import com.google.android.material.snackbar.Snackbar
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.android.synthetic.main.activity_pin.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import trade.paper.app.utils.FingerprintUtil
import trade.paper.app.utils.HardwareUtils

class PinActivity : AppCompatActivity() {

    /**
     * Drives both the label shown and where a completed entry goes; a successful CHANGE check
     * moves to SETUP, and SETUP moves to CONFIRM.
     */
    enum class States { COMMON, SETUP, CONFIRM, DISABLE, UNKNOWN, CHANGE, REMOVE }

    private var changeingPin = false
    /**
     * Set only once the bound service connects, through its binder.
     */
    private var timer: Timer? = null
    var pinDialog: PinDialog? = null
    /**
     * Counts wrong entries; reset to zero when the third one starts a lockout.
     */
    var tries = 0

    /**
     * Space.minimumWidth takes pixels, so this is 16 px whatever the screen density.
     */
    private val SPACE_WIDTH = 16

    var state: States = States.UNKNOWN
    /**
     * Cleared while a dot is swapped so a tap during the swap is ignored.
     */
    private val tapEnabled: AtomicBoolean = AtomicBoolean(true)

    /**
     * pin holds the typed digits; pinTmp gets each digit plus a '0', so it is always twice as
     * long, e.g. pin "12" gives pinTmp "1020".
     */
    var pin: String = ""
    var pinTmp: String = ""
    var unconfirmedPin: String = ""

    var handler: Handler = Handler()
    /**
     * Built on first use with the saved seconds left, and later placed in pin_dots in place of the
     * dots during a lockout.
     */
    val triesOverText: TextView by lazy {
        TextView(this@PinActivity).apply {
            this.text = getString(R.string.pin_tries_over, Settings.secondsLeft())
            this.textAlignment = View.TEXT_ALIGNMENT_CENTER
            this.textSize = 12f
        }
    }

    val timerReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Uses the seconds extra from the service, falling back to the saved seconds left,
                // then to 0.
                val seconds = intent?.getIntExtra(SECONDS, Settings.secondsLeft() ?: 0) ?: Settings.secondsLeft() ?: 0
                onTimerTick(seconds)
            }
        }
    }

    val timerFinished: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val startTimerSeconds = Settings.startTimerSeconds
                // The service clears the start time before it sends this broadcast, so the check
                // passes for its own finish event.
                if (startTimerSeconds == null || startTimerSeconds == "0") onTimerFinished()
            }
        }
    }

    /**
     * Posted two seconds after a PIN is created or removed, so the snackbar or dialog stays
     * visible before the screen closes.
     */
    val runnable: Runnable = object : Runnable {
        override fun run() {
            if (pinDialog?.isShowing == true) pinDialog?.dialog?.dismiss()
            goNextScreen()
        }
    }

    private val timerConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            timer = (service as Timer.TimerBinder).timer
        }

        override fun onServiceDisconnected(name: ComponentName?) {

        }
    }

    // === lifecycle ===

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; the receivers are active only while the screen
        // is in the foreground.
        unregisterReceiver(timerReceiver)
        unregisterReceiver(timerFinished)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)

        toolbar.title = this.getText(R.string.set_pin)

        // Must run before the toolbar and confirm visibility below, since both depend on the
        // state.
        state = checkPinStatus()
        toolbar.visibility = if (state == States.COMMON) View.GONE else View.VISIBLE
        pin_confirm.visibility = if (state == States.COMMON) View.VISIBLE else View.GONE

        toolbar.navigationIcon = resources.getDrawable(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(DataCache.TAP_TAG, "toolbar navigation ${componentName.shortClassName}");
                onBackPressed()
            }
        })

        setupKeyboard(keyboard_layout as ConstraintLayout)
        setupPinLayout(pin_dots)
        setupPinDialog()
    }

    fun onNumberClick(v: View) {
        if (!tapEnabled.get()) return
        // During a lockout the first child is the countdown text, not a dot, so taps are rejected
        // with a shake.
        if (pin_dots.getChildAt(0) !is ConstraintLayout) {
            animate(pin_dots, R.anim.shake_animation)
            return
        }

        val text = ((v as FrameLayout).getChildAt(0) as Button).text
        pin += text
        // The extra '0' keeps the two-characters-per-digit pairing that undo and the overflow path
        // rely on when they drop two characters.
        pinTmp = pinTmp + text + '0'

        // The fourth digit fills its dot first, then completes the entry.
        if (pin.length == 4) {
            onPinChanged()
            when (state) {
                States.SETUP, States.CONFIRM -> confirm()
                States.CHANGE, States.COMMON, States.DISABLE, States.REMOVE -> checkPin()
                States.UNKNOWN -> {}
            }
            return
        }

        // Reached when a digit arrives before the entry is reset, for example between the
        // completed entry and the delayed shake reset; the extra digit is dropped again.
        if (pin.length > 4) {

            animate(pin_dots, R.anim.shake_animation)
            vibrate(true)
            pin = pin.dropLast(1)
            pinTmp = pinTmp.dropLast(2)

            val confirm = keyboard_layout.findViewById<View>(R.id.pin_confirm)
            animate(confirm, R.anim.confirm_pin_animation)
            return
        }

        vibrate(true)
        onPinChanged()
    }

    fun onPinChanged() {
        tapEnabled.set(false)

        // Needs at least one digit; it replaces the dot for the newest digit with a filled one.
        pin_dots.removeViewAt(pin.length - 1)
        pin_dots.addView(circle(true), pin.length - 1)

        tapEnabled.set(true)
    }

    fun setupPinDialog() {
        pinDialog = PinDialog(::goNextScreen)
    }

    override fun onResume() {
        super.onResume()
        pin_tw.text = providePinlLabel()

        prepareFingerprintAuth()
        registerReceiver(timerReceiver, IntentFilter(BROADCAST))
        registerReceiver(timerFinished, IntentFilter(TIMER_FINISHED))

        // No stored lockout start means no lockout, so the dots are rebuilt and the timer is not
        // bound.
        if (Settings.startTimerSeconds == null || Settings.startTimerSeconds == "0") {
            onTimerFinished()
            return
        }

        val intent = Intent(this, Timer::class.java)
        // A stored start time means a lockout is still running, so binding restarts the countdown
        // for the seconds remaining.
        bindService(intent, timerConnection, Context.BIND_AUTO_CREATE)

        Settings.startTimerSeconds?.let {
            try { triesOverText.text = getString(R.string.pin_tries_over, it.toIntOrNull() ?: 0) }
            catch (ex: Exception) {}
        }
    }

    private fun goNextScreen() {
        pinDialog?.hide()
        finish()
    }

    private fun providePinlLabel(): String {
        return when (state) {
            States.SETUP ->  R.string.pin_request
            States.CONFIRM -> R.string.pin_repeat
            States.CHANGE -> R.string.pin_old
            States.COMMON, States.DISABLE, States.UNKNOWN -> R.string.pin_common
            States.REMOVE -> R.string.pin_old
        }.let { resources.getString(it) }
    }

    private fun checkPinStatus(): States {


        // Checked in this order, so a PIN change request overrides the other flags; it is also the
        // only path that sets changeingPin.
        if (intent.getBooleanExtra("pin_request", false)) {
            changeingPin = true
            return States.CHANGE
        }
        if (!intent.getBooleanExtra("pin_enabled", true)) {
            return States.DISABLE
        }
        if (intent.getBooleanExtra("set_pin", false)) {
            return States.SETUP
        }
        if (intent.getBooleanExtra("remove_pin", false)) {
            return States.REMOVE
        }

        // With no request flags the saved PIN decides: non-empty gives COMMON, empty gives
        // UNKNOWN, and none saved gives SETUP.
        return Settings.pin?.let {
            if (it.length > 0) States.COMMON else States.UNKNOWN
        } ?: States.SETUP
    }

    private fun setupKeyboard(v: ConstraintLayout) {
        for (i: Int in 0 until v.childCount) {
            setupKeyboardBtn(v.getChildAt(i))
        }
    }

    /**
     * Appends four empty dots; callers clear pin_dots first so the row never exceeds four.
     */
    internal fun setupPinLayout(v: LinearLayout) {
        for (i: Int in 0..3) {
            v.addView(circle(false))
        }
    }

    private fun setupKeyboardBtn(btn: View) {
        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (v as? FrameLayout)?.let { onNumberClick(it) }
                (v as? ImageButton)?.let {
                    if (it.id == R.id.pin_undo) undo()
                    else if (it.id == R.id.pin_confirm) confirm()
                }
            }
        })
    }

    private fun undo() {
        // No-op on an empty entry; otherwise the last dot is emptied before the digit is removed,
        // because its index comes from the current length.
        if (pin.length == 0) return
        vibrate(true)
        pin_dots.removeViewAt(pin.length - 1)
        pin_dots.addView(circle(false), pin.length - 1)
        pin = pin.dropLast(1)
        pinTmp = pinTmp.dropLast(2)

        Log.d("pin", "$pin $pinTmp")
    }

    private fun confirm() {
        // The keypad confirm button does nothing until four digits are typed.
        if (pin.length < 4) return

        when (state) {
            States.SETUP -> {
                unconfirmedPin = pin
                state = States.CONFIRM
                pin_tw.text = providePinlLabel()
                // Resets the entry with only a long vibration, so the same digits can be typed
                // again to confirm.
                shake(false)
            }
            States.CONFIRM -> {
                if (pin == unconfirmedPin) {
                    Settings.needPin = true
                    onPinCreated(pin)
                } else {
                    // On a mismatch the first entry is discarded and setup restarts from the
                    // beginning.
                    unconfirmedPin = ""
                    state = States.SETUP
                    shake()
                    pin_tw.text = providePinlLabel()
                }
            }
            States.UNKNOWN -> shake()
            else -> {}
        }
    }


    fun checkPin() {
        // The entry is compared with the saved PIN as a whole string.
        if (Settings.pin == pin) {
            when (state) {
                States.CHANGE -> {
                    state = States.SETUP
                    pin_tw.text = providePinlLabel()
                    // The old PIN was right, so the entry is reset and the flow continues as a new
                    // PIN setup.
                    shake(true)
                }
                States.DISABLE -> onPinRemove()
                States.REMOVE -> onPinRemove()
                else -> correctPin(true)
            }
        } else {
            incorrectPin()
        }
    }

    internal fun correctPin(isCorrect: Boolean) {
        val intent = Intent()
        // The caller gets RESULT_OK with this flag; this path only sends true.
        intent.putExtra("isCorrectPin", isCorrect)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun onPinCreated(pin: String) {
        (keyboard_layout.findViewById<View>(R.id.pin_confirm) as ImageButton).isClickable = false
        Settings.pin = pin

        // A PIN change only shows a snackbar; a first-time setup shows the dialog, whose callback
        // also closes the screen.
        if (changeingPin) {
            showSnack(getString(R.string.PIN_changed))
        } else {
            pinDialog?.getDialog(this, false)
            pinDialog?.show()
        }

        handler.postDelayed(runnable, 2_000)
    }

    private fun showSnack(text: String) {
        // The snackbar is attached to the first child of the content view, the activity's root
        // layout.
        val snackBar = Snackbar.make((this
                .findViewById<View>(android.R.id.content) as ViewGroup)
                .getChildAt(0) as ViewGroup, text, Snackbar.LENGTH_SHORT)
        snackBar.show()
    }

    private fun onPinRemove() {
        showSnack(getString(R.string.confirmed))
        // Only the needPin flag is cleared here; the saved PIN is left as it is.
        Settings.needPin = false
        handler.postDelayed(runnable, 2_000)
    }

    private fun circle(filled: Boolean): ConstraintLayout {
        return layoutInflater.inflate(if (filled) R.layout.pin_green else  R.layout.pin_stroke, null, false) as ConstraintLayout
    }

    internal fun redCircle(): ConstraintLayout {
        return layoutInflater.inflate(R.layout.pin_red, null, false) as ConstraintLayout
    }

    fun space(): Space {
        return Space(this).also {
            it.minimumWidth = SPACE_WIDTH
        }
    }

    /**
     * With no arguments it animates but does not show red dots; with one argument it never shows
     * them.
     */
    private fun shake() = shake(true)
    private fun shake(anim: Boolean) = shake(anim, false)

    private fun shake(anim: Boolean, wrong: Boolean) {
        // Runs off the UI thread; every view change inside goes through inUI.
        GlobalScope.launch {
            // A short pause so the last filled dot is seen before the entry resets.
            delay(60L)

            inUI {
                if (wrong) {
                    pin_dots.removeAllViews()

                    for (i in 0..3) {
                        pin_dots.addView(redCircle(), pinTmp.length - 2)
                    }
                }

                if (anim) animate(pin_dots, R.anim.shake_animation)
                // A 300 ms vibration marks a reset, unlike the 50 ms tap.
                vibrate(false)

                // Cleared on the UI thread so it is ordered with the taps that append digits.
                pin = ""
                pinTmp = ""
            }

            // keep the keyboard locked while the wrong PIN is shown
            if (wrong) {
                inUI { disableKeyboard() }
                delay(600L)
            }

            // Always restores four empty dots and unlocks the keypad, whatever the path above
            // took.
            inUI {
                pin_dots.removeAllViews()
                setupPinLayout(pin_dots)
                enableKeyboard()
            }
        }
    }

    internal fun disableKeyboard() {
        val h = keyboard_layout.childCount
        for (i in 0 until h) {
            keyboard_layout.getChildAt(i).isClickable = false
        }
    }

    private fun prepareFingerprintAuth() {
        // Fingerprint unlock is offered only when checking an existing PIN.
        if (state != States.COMMON) return


        if (!HardwareUtils.canUseFingerprint(this)) {
            val confirm = keyboard_layout.findViewById<View>(R.id.pin_confirm) as ImageButton
            val drawableId = R.drawable.empty_background

            // Without usable fingerprint hardware the confirm button shows an empty image instead
            // of its icon.
            confirm.setImageDrawable(ContextCompat.getDrawable(this, drawableId))
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManagerCompat
                .from(this)
                .authenticate(FingerprintUtil.cryptoObject, 0, CancellationSignal(), object : FingerprintManagerCompat.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {

                        // Success is passed through the handler and then the UI thread before the
                        // result is returned.
                        Handler().post {
                            inUI {
                                correctPin(true)
                            }
                        }
                    }
                }, Handler())
        }
    }

    internal fun enableKeyboard() {
        val h = keyboard_layout.childCount
        for (i in 0 until h) {
            keyboard_layout.getChildAt(i).isClickable = true
        }
    }

    private fun vibrate(duration: Long) {
        val v = getSystemService(VIBRATOR_SERVICE) as Vibrator?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Assumes the system returns a vibrator; API 26 and up use a one-shot effect at
            // default strength.
            v!!.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else{
            //deprecated in API 26
            v!!.vibrate(duration)
        }
    }

    private fun vibrate(click: Boolean) {
        // 50 ms for a key tap, 300 ms for a reset or error.
        if (click) vibrate(50L)
        else vibrate(300L)
    }

    fun incorrectPin() {
        pin = ""
        pinTmp = ""

        // The third wrong entry starts the lockout instead of the red shake, and the count
        // restarts for after the lockout.
        if (++tries >= 3) {
            limitOver()
            tries = 0
        } else {
           shake(true, true)
        }
    }

    fun inUI(action: () -> Unit) {
        runOnUiThread { action() }
    }

    private fun limitOver() {
        // The lockout start is saved as the text form of the current date, and the Timer reads it
        // back when it binds.
        Settings.saveStartTimerSeconds(Calendar.getInstance().time.toString())

        val intent = Intent(this, Timer::class.java)
        bindService(intent, timerConnection, Context.BIND_AUTO_CREATE)
    }

    fun onTimerTick(seconds: Int) {
        // Swaps the dots for the countdown text on the first tick; later ticks only change its
        // text.
        if (pin_dots.getChildAt(0) != triesOverText) {
            pin_dots.removeAllViews()
            pin_dots.addView(triesOverText)
        }

        inUI { triesOverText.text = getString(R.string.pin_tries_over, seconds) }
    }

    fun onTimerFinished() {
        // The service may not be bound, for example when called from onResume without a lockout,
        // so the failure is ignored.
        try { unbindService(timerConnection) }
        catch (ex: Exception) {}

        // Clearing the start time keeps the next onResume from binding the timer again.
        Settings.resetStartTimerSeconds()

        pin_dots.removeAllViews()
        setupPinLayout(pin_dots)
    }

    // === inner classes ===

    class Timer : Service() {
        var isActive: Boolean = true
        val binder: TimerBinder = TimerBinder()

        override fun onCreate() {
            super.onCreate()
        }

        override fun onBind(intent: Intent?): IBinder {
            // 60 minus what CalendarUtils.seconds returns for the stored start; a missing start
            // uses "60". If it returns 45, a 15 second countdown starts; a result of 60 or more
            // finishes at once.
            var seconds = 60 - CalendarUtils.seconds(Settings.startTimerSeconds ?: "60")
            seconds.toInt().let {
                if (it > 0) startTimer(it)
                else finishTimer()
            }

            return binder
        }

        private fun startTimer(secondsLeft: Int) {
            // Ticks each second; millisUntilFinished of 14,999 is sent as 14 because the division
            // truncates.
            object : CountDownTimer(1_000L * secondsLeft, 1_000L) {
                override fun onTick(millisUntilFinished: Long) {
                    if (isActive) onTimerTick((millisUntilFinished / 1000).toInt())
                }

                override fun onFinish() {
                    finishTimer()
                }
            }.start()
        }

        internal fun onTimerTick(seconds: Int) {
            // Updates the saved seconds left only when a value already exists.
            Settings.secondsLeft()?.let { Settings.setSecondsLeft(seconds) }

            val intent = Intent(BROADCAST)
            intent.putExtra(SECONDS, seconds)
            sendBroadcast(intent)
        }

        fun finishTimer() {
            // Clears the saved state before broadcasting, so the activity's finish receiver passes
            // its null check.
            Settings.resetStartTimerSeconds()
            Settings.resetSecondsLeft()
            sendBroadcast(Intent(TIMER_FINISHED))
            stopSelf()
        }

        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

            return START_STICKY
        }

        inner class TimerBinder: Binder() {
            /**
             * Gives the bound activity a direct reference to this service instance.
             */
            val timer: Timer get() = this@Timer
        }
    }

    companion object {
        /**
         * Action and extra names shared by the service that sends and the activity receivers that
         * listen.
         */
        const val BROADCAST = "com.selnevio.app.timer"
        const val SECONDS = "seconds"
        const val TIMER_FINISHED = "com.selnevio.app.timer_finished"
    }
}
