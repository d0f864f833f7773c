/*
 * Covers three independent pieces: the auth session kept in Settings and DataCache across login
 * and logout, the currency picker dialog's callback, and the spanText extension. Each test builds
 * its own state. The picker test presses the real AlertDialog found through ShadowDialog and runs
 * the main looper so the callback fires before the next pick.
 */
package com.selnevio.app.core

import android.content.DialogInterface
import android.os.Looper
import android.text.style.StrikethroughSpan
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import com.selnevio.app.Backend
import com.selnevio.app.R
import com.selnevio.app.SelneVioApp
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.extensions.spanText
import com.selnevio.app.utils.CurrencyUtils
import com.selnevio.app.utils.FCMService
import com.selnevio.app.utils.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SessionAndPickersTest {

    @Test
    fun loginKeepsItsServiceAndThePushTokenForLogout() {
        Backend.begin()
        // The push token arrives before login and must survive it.
        FCMService().onNewToken("push-token")
        // Logging in with an outside token records its service name in Settings.typeOfAuth.
        runBlocking { Web.auth(token = "apple-token", type = "MERGE", serviceName = "apple") }
        assertEquals("apple", Settings.typeOfAuth)
        assertEquals("push-token", Settings.token)
        val sid = Settings.sid
        val user = DataCache.profile.user.refCode
        // Logout replaces both the session id and the loaded user, so both must differ from their
        // earlier values.
        runBlocking { Web.logOut() }
        assertNotEquals(sid, Settings.sid)
        assertNotEquals(user, DataCache.profile.user.refCode)
    }

    @Test
    fun currencyPickerHandsOnTheCheckedCodeAutoAsEmptyAndNothingWhenNoneIsChecked() {
        // The dialog needs a themed context to inflate.
        val context = ContextThemeWrapper(SelneVioApp.instance, R.style.LightAppTheme)
        val picked = mutableListOf<String>()
        fun pick(current: String?, auto: Boolean) {
            // Opens the picker with the given checked code and auto flag, then presses OK.
            CurrencyUtils.openCurrencyDialog(context, LayoutInflater.from(context), { picked += it }, current, auto)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        pick("EUR", true)
        pick(null, true)
        pick("XYZ", false)
        // EUR passes through, and auto with no code gives an empty string. An unknown code with
        // auto off leaves nothing checked, so the callback never runs.
        assertEquals(listOf("EUR", ""), picked)
    }

    @Test
    fun spanTextStrikesExactlyTheGivenText() {
        val text = "was 100 now 50".spanText("100")
        val span = text.getSpans(0, text.length, StrikethroughSpan::class.java).single()
        // Start 4 and exclusive end 7 cover exactly the characters of 100.
        assertEquals(4 to 7, text.getSpanStart(span) to text.getSpanEnd(span))
    }
}
