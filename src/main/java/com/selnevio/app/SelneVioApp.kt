/*
 * Application that sets the global instance, then sets up app-wide hooks: a connection-error toast
 * for Web, a Google sign-in client that asks for an ID token and the email, and the premium
 * products. The Api is built lazily, so it uses whatever Settings.baseUrl holds at first use, and
 * later changes to that setting do not rebuild it. The companion holds values shared across
 * screens.
 */
package com.selnevio.app

import android.app.Application
import android.widget.Toast
import com.selnevio.app.cache.Web
import com.selnevio.app.network.Api
import com.selnevio.app.utils.PremiumProducts
import com.selnevio.app.utils.Settings
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import org.threeten.bp.Instant
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The Application. instance is set first thing in onCreate, before anything reads Settings,
 * CacheProfile, CalendarUtils, DataCache or Formatter.
 */
class SelneVioApp : Application() {

    /**
     * Built on first use from Settings.baseUrl, so the setting may be changed before that. Scalars
     * come before Gson so that String replies stay raw; Instant travels as an ISO-8601 string.
     */
    val api: Api by lazy {
        // The adapter is wrapped in nullSafe, so a JSON null reads as a null Instant and a null
        // Instant writes as JSON null, and neither reaches read or write.
        val gson = GsonBuilder().registerTypeAdapter(Instant::class.java, object : TypeAdapter<Instant>() {
            override fun write(out: JsonWriter, value: Instant) {
                out.value(value.toString())
            }

            override fun read(reader: JsonReader): Instant = Instant.parse(reader.nextString())
        }.nullSafe()).create()
        // Retrofit rejects a base URL whose path does not end in a slash; URL_FOR_SHARE also
        // appends portfolio/ straight onto the same value.
        Retrofit.Builder()
            .baseUrl(Settings.baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(Api::class.java)
    }

    override fun onCreate() {
        super.onCreate()
        // Set before anything else, because reading the companion's lateinit instance earlier
        // throws.
        instance = this
        Web.handleExceptionLambda = {
            Toast.makeText(this, R.string.error_connection, Toast.LENGTH_SHORT).show()
        }
        mGoogleSignInClient = GoogleSignIn.getClient(
            this,
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(GOOGLE_SERVER_CLIENT_ID)
                .requestEmail()
                .build()
        )
        PremiumProducts.init()
    }

    companion object {
        lateinit var instance: SelneVioApp
            private set

        /**
         * JvmName gives Java callers getApp, because the property instance already takes the
         * getInstance name on the JVM.
         */
        @JvmName("getApp")
        fun getInstance(): SelneVioApp = instance

        // Placeholders of the services' own ids, as AuthActivity's Apple service id is.
        const val GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID"
        const val CLIENT_ID = "YOUR_WOOTRIC_CLIENT_ID"
        const val CLIENT_TOKEN = "YOUR_WOOTRIC_CLIENT_TOKEN"

        /**
         * The share link is the backend's address plus the portfolio's refCode.
         */
        val URL_FOR_SHARE: String
            get() = "${Settings.baseUrl}portfolio/"

        /**
         * Lazy, so one AdRequest is built at first use and every later read shares it.
         */
        val adReq: AdRequest by lazy { AdRequest.Builder().build() }

        /**
         * Null until onCreate builds the client.
         */
        var mGoogleSignInClient: GoogleSignInClient? = null

        /**
         * The share code of a portfolio being opened; BuildPortfolioActivity clears it.
         */
        var refCode: String = ""
    }
}
