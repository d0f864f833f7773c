/*
 * Lets the user sign in with Apple or Google, or sign out, and passes the resulting credential to
 * the backend through Web. Both sign-in paths end in auth, which makes the network call in a
 * coroutine and then, on the main thread, sets Settings.isLogin and closes the screen. If anything
 * in that coroutine fails, handlerLogIn opens the paywall instead. Sign-out goes through a
 * confirmation dialog and then Web.logOut, and its failures show callSnack through handler.
 * Settings.isLogin, read once in onCreate, decides which buttons are visible, and fromPush changes
 * where Back leads.
 */
package com.selnevio.app.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.selnevio.app.BuildConfig
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.dialogs.LogoutDialog
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.Settings
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleConfiguration
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleResult
import com.willowtreeapps.signinwithapplebutton.view.SignInWithAppleButton
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AuthActivity : AppCompatActivity() {

    /**
     * onActivityResult compares against this request code to recognise the Google sign-in result;
     * any other code takes the snackbar branch there.
     */
    private var RC_SIGN_IN: Int = 101
    /**
     * Read from the "from_push" extra in onCreate; when true, onBackPressed starts MainActivity
     * and finishes this screen instead of doing the default back behaviour.
     */
    private var fromPush: Boolean = false

    /**
     * Catches uncaught errors from the sign-out coroutine, for example a throwing Web.logOut, and
     * posts the error snackbar on the main thread; the error itself is not logged or shown.
     */
    val handler = CoroutineExceptionHandler { _, error ->
        CoroutineScope(Dispatchers.Main).launch {
            callSnack()
        }
    }

    /**
     * Catches uncaught errors from the sign-in coroutine; instead of an error message, the user is
     * sent to the paywall and this screen closes.
     */
    val handlerLogIn = CoroutineExceptionHandler { _, error ->
        CoroutineScope(Dispatchers.Main).launch {
            openPayWall()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so that the theme is in effect when the layout is
        // inflated.
        setTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        val AuthConfig = SignInWithAppleConfiguration(
            "YOUR_APPLE_SERVICE_ID",
            if (BuildConfig.BUILD_TYPE == "release") "https://service.example/auth/apple/client/finish" else "https://beta.service.example/auth/apple/client/finish",
            "email"
        )
        val appleButton = findViewById<SignInWithAppleButton>(R.id.apple_button)
        // Only a non-empty authorization code is sent to the server. A missing code and a failure
        // both show the snackbar, while a cancel leaves the screen unchanged.
        appleButton.setUpSignInWithAppleOnClick(supportFragmentManager, AuthConfig) { result ->
            when (result) {
                is SignInWithAppleResult.Success -> {
                    if (result.authorizationCode.isNullOrEmpty()) {
                        callSnack()
                    } else {
                        auth(result.authorizationCode!!, "apple")
                    }
                }
                is SignInWithAppleResult.Failure -> {
                    callSnack()
                }
                is SignInWithAppleResult.Cancel -> {
                }
            }
        }

        // INVISIBLE rather than GONE keeps the hidden buttons' layout space. When signed in, only
        // the sign-out button shows; when signed out, both sign-in buttons show.
        appleButton.visibility = if (Settings.isLogin) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }

        val mSignInButton: SignInButton = findViewById(R.id.btn_sign_in)
        mSignInButton.visibility = if (Settings.isLogin) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }

        val mSignOutButton: Button = findViewById(R.id.btn_sign_out)
        mSignOutButton.visibility = if (Settings.isLogin) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        // Without extras, fromPush stays false.
        intent.extras?.let {
            fromPush = it.getBoolean("from_push")
        }

        val customToolbar: Toolbar = findViewById(R.id.toolbar)
        customToolbar.title = getText(R.string.auth)
        customToolbar.navigationIcon = resources.getDrawable(R.drawable.ic_arrow_back_white_24dp)
        customToolbar.setNavigationOnClickListener {
            Log.d(DataCache.TAP_TAG, "toolbar navigation " + this.componentName.shortClassName)
            onBackPressed()
        }

        mSignInButton.setOnClickListener {
            signIn()
        }

        mSignOutButton.setOnClickListener {
            openLogOutDialog()
        }

        val privacyPolicy = findViewById<TextView>(R.id.text_privacy_policy)
        privacyPolicy.setOnClickListener {
            val openUrlIntent = Intent(Intent.ACTION_VIEW)
            openUrlIntent.data = Uri.parse("https://info.example/privacy")
            startActivity(openUrlIntent)
        }
        val terms = findViewById<TextView>(R.id.text_terms_of_use)
        terms.setOnClickListener {
            val openUrlIntent = Intent(Intent.ACTION_VIEW)
            openUrlIntent.data = Uri.parse("https://info.example/eula")
            startActivity(openUrlIntent)
        }
    }

    /**
     * The "from" extra tells PremiumActivity the user arrived from login, and finish removes this
     * screen from the back stack.
     */
    internal fun openPayWall() {
        startActivity(Intent(this, PremiumActivity::class.java).apply {
            putExtra("from", "log_in")
        })
        finish()
    }

    private fun openLogOutDialog() {

        val logOutDialog = LogoutDialog(this)
        // signOut runs only when the dialog invokes its logOut callback.
        logOutDialog.logOut = { signOut() }
        logOutDialog.customDialog.show()
    }

    private fun signOut() {
        val job = Job()
        // With no dispatcher in the scope, Web.logOut runs on Dispatchers.Default. If it throws,
        // none of the main-thread steps run: the Google session stays, isLogin stays true and
        // handler shows the snackbar.
        CoroutineScope(job + handler).launch {
            Web.logOut()
            launch(Dispatchers.Main) {
                AnalyticsManager.sendEventWithCode(
                    AnalyticsManager.Event.NotificationSuccessfulLogout,
                    "google"
                )
                SelneVioApp.mGoogleSignInClient?.signOut()
                Settings.isLogin = false
                finish()
            }
        }
    }

    private fun signIn() {
        // The result of this intent comes back to onActivityResult under RC_SIGN_IN.
        val signInIntent = SelneVioApp.mGoogleSignInClient?.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    private fun auth(token: String, type: String) {
        //отправка токена на сервер для аутентификации
        val job = Job()
        CoroutineScope(job + handlerLogIn).launch {
            // A Google token goes in the first argument and any other type's token in the second.
            // The third argument is "MERGE" when DataCache.isMergePortfolios is set, otherwise
            // "REMOVE". For example, an Apple code with merging off gives (null, code, "REMOVE",
            // "apple").
            Web.auth(
                if (type == "google") token else null,
                if (type == "google") null else token,
                if (!DataCache.isMergePortfolios) "REMOVE" else "MERGE",
                type
            )
            launch(Dispatchers.Main) {
                AnalyticsManager.sendEventWithCode(
                    AnalyticsManager.Event.NotificationSuccessfulLogin,
                    "google"
                )
                // Reached only after Web.auth returned without throwing, so a failed exchange
                // never marks the user as logged in.
                Settings.isLogin = true
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK) {
            Settings.showSyncDialog = false
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)

            // Google Sign In was successful, authenticate with your server
            val account = task.getResult(ApiException::class.java)

            // When the account or its ID token is null, nothing is sent and no snackbar appears. A
            // missing email is stored as an empty string.
            account?.let {
                val idToken = it.idToken
                if (idToken != null) {
                    Settings.email = it.email ?: ""
                    auth(idToken, "google")
                }
            }
        } else {
            callSnack()
        }
    }

    internal fun callSnack() {
        (findViewById<View>(android.R.id.content) as ViewGroup).apply {
            // The snackbar is anchored to the first child of the content view, and
            // LENGTH_INDEFINITE keeps it on screen until it is dismissed or replaced.
            Snackbar.make(getChildAt(0) as ViewGroup, R.string.something_wrong, Snackbar.LENGTH_INDEFINITE)
                .show()
        }
    }

    override fun onBackPressed() {
        // When opened from a push, Back goes to MainActivity instead of the previous screen.
        if (fromPush) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else super.onBackPressed()
    }

}
