/*
 * Launch screen that either reuses the stored session id or gets a new one with the stored token,
 * then calls unlock. Unlock opens the PIN screen when a PIN is required and MainActivity
 * otherwise; the PIN result then decides between opening MainActivity and closing.
 */
package com.selnevio.app.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selnevio.app.SelneVioApp
import com.selnevio.app.data.Auth
import com.selnevio.app.data.Credentials
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.utils.Settings
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The launcher: gets a session when there is none, asks for the PIN when one is set, then opens
 * MainActivity.
 */
class SplashActivity : AppCompatActivity() {

    /**
     * Request code that onActivityResult matches to pick out the PIN screen's result.
     */
    private val REQ_PIN_CODE = 797

    // Without a session the main screen still opens, and shows the cached portfolio offline.
    val handler = CoroutineExceptionHandler { _, _ ->
        CoroutineScope(Dispatchers.Main).launch { unlock() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme()
        super.onCreate(savedInstanceState)
        // On recreation the work is not repeated; a PIN screen that was open still reports back
        // through onActivityResult.
        if (savedInstanceState != null) return
        if (Settings.sid.isNotEmpty()) unlock()
        else CoroutineScope(Job() + handler).launch {
            // The new session id is stored before unlock; if this fails, handler unlocks anyway.
            Settings.sid = SelneVioApp.instance.api.auth(Auth(Credentials(Settings.getToken(), null))).sessionId
            launch(Dispatchers.Main) { unlock() }
        }
    }

    private fun unlock() {
        if (!Settings.needPin) return openMain()
        val intent = Intent(this, PinActivity::class.java)
        intent.putExtra("do_you_need_login", true)
        startActivityForResult(intent, REQ_PIN_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Leaving the PIN screen without the right PIN closes the app.
        if (requestCode == REQ_PIN_CODE && resultCode == RESULT_OK) openMain() else finish()
    }

    private fun openMain() {
        // The tag tells MainActivity whether a shared portfolio is waiting in refCode.
        val from = if (SelneVioApp.refCode.isEmpty()) "splash" else "splash_with_portfolio"
        startActivity(Intent(this, MainActivity::class.java).putExtra("from", from))
        finish()
    }
}
