/*
 * Robolectric tests drive the account screens through their real views: AuthActivity for Google
 * and Apple sign-in and for sign-out, and ReportActivity for sending a problem report. Each test
 * taps views and hands results back to started activities or web views. It then uses waitFor to
 * pump the main looper until Settings, StubServer or the window shows the outcome, because the
 * sign-in and upload work finishes asynchronously. The shows extension searches the whole window
 * tree, so messages can be found without knowing their view ids. The report helper fills in and
 * sends the form for both report tests.
 */
package com.selnevio.app.settings

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.selnevio.app.Backend
import com.selnevio.app.R
import com.selnevio.app.activities.AuthActivity
import com.selnevio.app.activities.ReportActivity
import com.selnevio.app.utils.Settings
import com.selnevio.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sign-in, sign-out and the problem report. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Backend.begin() runs before every test. The first test reads Settings.sid before signing in,
     * so it relies on the state this call leaves.
     */
    @Before
    fun setUp() = Backend.begin()

    /** Whether a text (a snackbar's, say) is shown anywhere in the activity's window. */
    private fun Activity.shows(text: String): Boolean {
        // The search is depth-first. A view matches if it is a TextView whose text equals the
        // wanted text exactly, or a ViewGroup with any matching child. any() stops at the first
        // hit, and a text that only contains the wanted words does not count.
        fun walk(v: View): Boolean = (v is TextView && v.text.toString() == text) ||
            (v is ViewGroup && (0 until v.childCount).any { walk(v.getChildAt(it)) })
        // Starting from the decor view covers the content view and everything attached under it,
        // such as a snackbar.
        return walk(window.decorView)
    }

    @Test
    fun signInWithGoogleAndSignOutAfterTheConfirmation() {
        // The session id held before sign-in. Later asserts prove that signing in and signing out
        // each replace it.
        val anonymous = Settings.sid
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        // The sign-in button is a ViewGroup, and the click goes to its first child rather than to
        // the group.
        auth.findViewById<ViewGroup>(R.id.btn_sign_in).getChildAt(0).performClick()
        // This captures the started intent, so that receiveResult below can answer that same
        // request.
        val request = shadowOf(auth).nextStartedActivityForResult
        // the sign-in service answers with a signed-in account
        val account = GoogleSignInAccount.zaa("7", "id-token-7", "user@example.com", null, null, null, null, 0L, "u7", emptySet())
        // RESULT_OK with the account in the "googleSignInAccount" extra is the successful answer
        // the activity's result handling receives.
        shadowOf(auth).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        // Sign-in completes off the main thread, so the test polls the flag instead of asserting
        // at once.
        waitFor { Settings.isLogin }
        assertTrue(auth.isFinishing)
        assertEquals("user@example.com", Settings.email)
        val signedIn = Settings.sid
        assertNotEquals(anonymous, signedIn)

        // The first activity has finished, so a new AuthActivity is built. With a login present,
        // its sign-out button is visible.
        val out = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, out.findViewById<View>(R.id.btn_sign_out).visibility)
        out.findViewById<View>(R.id.btn_sign_out).performClick()
        // Sign-out waits for confirmation, and only the dialog's ok button carries it out.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok).performClick()
        waitFor { !Settings.isLogin }
        assertTrue(out.isFinishing)
        assertNotEquals(signedIn, Settings.sid)
    }

    @Test
    fun signInWithApple() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        auth.findViewById<View>(R.id.apple_button).performClick()
        // Idling runs the work the click posted, so that the fragment manager holds exactly one
        // fragment (single() throws otherwise). The root view of that fragment is the WebView.
        shadowOf(Looper.getMainLooper()).idle()
        val web = auth.supportFragmentManager.fragments.single().requireView() as WebView
        // lastLoadedUrl is the authorization page the app loaded. Its redirect_uri and state
        // parameters are used to build the return address.
        val page = Uri.parse(shadowOf(web).lastLoadedUrl)
        // Apple's page sends the web view on to the redirect address with the authorization code
        val back = "${page.getQueryParameter("redirect_uri")}?code=apple-code-7&state=${page.getQueryParameter("state")}"
        // Calling the client's shouldOverrideUrlLoading directly plays the navigation. It echoes
        // the same state value the page was given.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, back)
        waitFor { Settings.isLogin }
        assertEquals("apple", Settings.typeOfAuth)
        assertTrue(auth.isFinishing)
    }

    @Test
    fun aFailedSignInSaysSo() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        auth.findViewById<ViewGroup>(R.id.btn_sign_in).getChildAt(0).performClick()
        val request = shadowOf(auth).nextStartedActivityForResult
        // A cancel with an empty intent: the screen stays open and shows the something_wrong text,
        // which is found by searching the window rather than by view id.
        shadowOf(auth).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent())
        waitFor { auth.shows(app.getString(R.string.something_wrong)) }
        assertFalse(Settings.isLogin)
        assertFalse(auth.isFinishing)
    }

    /**
     * Grants WRITE_EXTERNAL_STORAGE on the application's shadow before the activity is built. It
     * then fills the email and log fields and taps send, and returns the activity so the caller
     * can poll it.
     */
    private fun report(email: String): ReportActivity {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val a = Robolectric.buildActivity(ReportActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.email).setText(email)
        a.findViewById<EditText>(R.id.logcatText).setText("The calendar is empty")
        a.findViewById<View>(R.id.btn_send_report).performClick()
        return a
    }

    @Test
    fun aReportGoesToTheBackendWithTheAppsLog() {
        val a = report("user@example.com")
        waitFor { a.shows(app.getString(R.string.report_sent_successfully)) }
        // single() also asserts that exactly one report reached StubServer.
        val sent = StubServer.reports.single()
        assertTrue(sent.contains("The calendar is empty"))
        assertTrue(sent.contains("email - user@example.com"))
    }

    @Test
    fun aReportNeedsTheEmailAndFallsBackToAnEmailWhenTheBackendFails() {
        val empty = report("")
        waitFor { empty.shows(app.getString(R.string.email_is_empty)) }
        // Once sid is "unknown" the backend call is refused, and the screen sends the report
        // through an ACTION_SEND intent instead.
        Settings.sid = "unknown"
        val a = report("user@example.com")
        // peek only checks for a started intent. nextStartedActivity below then takes it.
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val mail = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("The calendar is empty"))
        // Neither send reached StubServer. The empty email stopped before any upload, and the
        // second upload was refused.
        assertTrue(StubServer.reports.isEmpty())
    }
}
