/*
 * Shows one news item, passed as JSON in the "news" extra, inside a WebView, with buy, sell and
 * hold reaction cards, a company icon and an add button. onCreate parses the item and loads its
 * link. When opened from a push, the link loads only after a profile request. Each reaction card
 * sets the local choice, redraws through updateLikes, then sends the reaction through setReaction,
 * whose server response redraws the counts again. The add button opens CompaniesActivity for a
 * result that onActivityResult forwards to this activity's caller. fromPush also changes what back
 * navigation does.
 */
package com.selnevio.app.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.webkit.WebSettingsCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selnevio.app.BuildConfig
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.data.News
import com.selnevio.app.data.NewsReaction
import com.selnevio.app.data.ReactionType
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WebActivity : AppCompatActivity() {

    /**
     * Holds the news link, or an empty string when the extra or its link is absent.
     */
    private var url: String = ""
    /**
     * Request code for CompaniesActivity; onActivityResult matches only this code.
     */
    private val REQ_CODE = 123
    private val REQ_PIN_CODE = 797
    /**
     * Read from the "from_push" extra, defaulting to false; decides how the page loads, whether
     * add_to can show and what back does.
     */
    private var fromPush = false
    /**
     * Parsed once in onCreate; the reaction listeners then change its userChoice in place.
     */
    private var news: News? = null

    // Failures of background requests are ignored
    val handler: CoroutineExceptionHandler =
        object :
            AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                CoroutineScope(Dispatchers.Main).launch {

                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the theme is in place before the layout is inflated.
        setTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        try {
        // Forced dark rendering is applied only for the "dark" style; any exception from this
        // setup is caught so the rest of onCreate still runs.
        if (Settings.style == "dark") {
            val webView = findViewById<WebView>(R.id.web_view)
            WebSettingsCompat.setForceDark(webView.settings, WebSettingsCompat.FORCE_DARK_ON)
        }
        }catch (e: Exception){

        }

        ShareActions.initAd(findViewById<AdView>(R.id.adView))

        val gson = Gson()

        // Without a "news" extra this stays null, the whole news?.let block below is skipped, and
        // the WebView gets settings but never loads a URL.
        this.news = intent.extras?.getString("news")?.let { gson.fromJson(it, News::class.java) }
        // Only the first asset drives the icon and the add button; this is null when assets is
        // null or empty.
        val asset = news?.assets?.firstOrNull()

        this.url = news?.link ?: ""

        fromPush = intent.extras?.getBoolean("from_push") ?: false


        val web = findViewById<WebView>(R.id.web_view)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        news?.let {
            this.updateLikes(it)

            findViewById<WebView>(R.id.web_view).apply {
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to another app.
                webViewClient = WebViewClient()
                if (fromPush){
                    loadUrlWithProfile()
                }else {
                    loadUrl(this@WebActivity.url)
                }
            }

            // add_to shows only when all hold: not from a push, doYouNeedPin is true, the first
            // asset has a company code, and the current portfolio is neither total nor broker.
            // Example: fromPush true gives GONE whatever the other values are.
            findViewById<ImageView>(R.id.add_to).visibility =
                if (!fromPush && Settings.doYouNeedPin())
                    if (asset?.companyCode.isNullOrEmpty())
                        View.GONE
                    else {
                        if (DataCache.currentPortfolio.isTotalOrBroker())
                            View.GONE
                        else
                            View.VISIBLE
                    }
                else
                    View.GONE

            // Tapping the reaction that is already chosen does nothing. Otherwise the choice is
            // set and redrawn at once, so the card highlights before the request returns. The
            // counts stay the old numbers until setReaction redraws them from the response.
            findViewById<CardView>(R.id.buy).setOnClickListener {
                if (this.news?.userChoice == ReactionType.BUY) {
                    return@setOnClickListener
                } else {
                    this.news?.userChoice = ReactionType.BUY
                    this.news?.let { it1 ->
                        updateLikes(it1)
                        // The item's wasRead flag is sent along with the reaction type.
                        val reaction = NewsReaction(ReactionType.BUY, this.news?.wasRead)
                        this.news?.let { it2 -> this.setReaction(reaction, it2.id) }
                    }
                }
            }

            // Same flow as the buy card, for SELL.
            findViewById<CardView>(R.id.sell).setOnClickListener {
                if (this.news?.userChoice == ReactionType.SELL) {
                    return@setOnClickListener
                } else {
                    this.news?.userChoice = ReactionType.SELL
                    this.news?.let { it1 ->
                        updateLikes(it1)
                        val reaction = NewsReaction(ReactionType.SELL, this.news?.wasRead)
                        this.news?.let { it2 -> this.setReaction(reaction, it2.id) }
                    }
                }
            }

            // Same flow as the buy card, for HOLD.
            findViewById<CardView>(R.id.hold).setOnClickListener {
                if (this.news?.userChoice == ReactionType.HOLD) {
                    return@setOnClickListener
                } else {
                    this.news?.userChoice = ReactionType.HOLD
                    this.news?.let { it1 ->
                        updateLikes(it1)
                        val reaction = NewsReaction(ReactionType.HOLD, this.news?.wasRead)
                        this.news?.let { it2 -> this.setReaction(reaction, it2.id) }
                    }
                }
            }

            findViewById<ImageView>(R.id.back).setOnClickListener {
                onBackPressed()
            }

            // The icon host depends on BUILD_TYPE, and the file name is the company code; Glide
            // shows the default icon on a load error and crops the image to a circle.
            if (asset?.companyCode.isNullOrEmpty()) {
                findViewById<ImageView>(R.id.icon).visibility = View.GONE
            } else {
                val iconUrl =
                    if (BuildConfig.BUILD_TYPE == "release") "https://api.stockapp.example/media/icons/" + asset?.companyCode + ".png"
                    else "https://beta.stockapp.example/media/icons/" + asset?.companyCode + ".png"
                Glide
                    .with(this)
                    .load(iconUrl)
                    .error(R.drawable.ic_dark_def_icon)
                    .apply(RequestOptions.circleCropTransform())
                    .into(findViewById<ImageView>(R.id.icon))
            }

            findViewById<ImageView>(R.id.add_to).setOnClickListener {
                Log.d(DataCache.TAP_TAG, "add_to ${componentName.shortClassName}")
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationAddItemFromWebView)
                val intent = Intent(this, CompaniesActivity::class.java)
                // A single space is passed when the asset or its name is missing.
                intent.putExtra("company_name", asset?.name ?: " ")
                startActivityForResult(intent, REQ_CODE)
            }
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK together with REQ_CODE is handled; the "item" string, empty if absent, is
        // returned to this activity's caller, and the activity closes.
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    REQ_CODE -> {
                        val intent = Intent()
                        intent.putExtra("item", data?.getStringExtra("item") ?: "")
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
            }
        }

    }

    /**
     * Redraws all three cards from post. Each count comes from signalCount for that type, or "0"
     * when the map or the entry is missing. The chosen type gets its selected background and white
     * text, and the others use their own colour. Example: userChoice SELL with signalCount {BUY=3}
     * shows buy 3 in the buy colour and sell 0 in white on the selected background.
     */
    fun updateLikes(post: News) {
        findViewById<TextView>(R.id.buy_count).text =
            post.signalCount?.get(ReactionType.BUY)?.toString() ?: "0"

        findViewById<TextView>(R.id.sell_count).text =
            post.signalCount?.get(ReactionType.SELL)?.toString() ?: "0"

        findViewById<TextView>(R.id.hold_count).text =
            post.signalCount?.get(ReactionType.HOLD)?.toString() ?: "0"


        findViewById<ImageView>(R.id.background_buy).setBackgroundResource(
            if (post.userChoice == ReactionType.BUY) R.drawable.background_for_buy_selected else
                R.drawable.background_for_buy
        )

        findViewById<ImageView>(R.id.background_sell).setBackgroundResource(
            if (post.userChoice == ReactionType.SELL) R.drawable.background_for_sell_selected else
                R.drawable.background_for_sell
        )

        findViewById<ImageView>(R.id.background_hold).setBackgroundResource(
            if (post.userChoice == ReactionType.HOLD) R.drawable.background_for_hold_selected else
                R.drawable.background_for_hold
        )


        findViewById<TextView>(R.id.buy_count).setTextColor(
            resources.getColor(
                if (post.userChoice == ReactionType.BUY) R.color.white else
                    R.color.buy
            )
        )

        findViewById<TextView>(R.id.sell_count).setTextColor(
            resources.getColor(
                if (post.userChoice == ReactionType.SELL) R.color.white else
                    R.color.sell
            )
        )

        findViewById<TextView>(R.id.hold_count).setTextColor(
            resources.getColor(
                if (post.userChoice == ReactionType.HOLD) R.color.white else
                    R.color.hold
            )
        )

        findViewById<TextView>(R.id.buy_title).setTextColor(
            resources.getColor(
                if (post.userChoice == ReactionType.BUY) R.color.white else
                    R.color.buy
            )
        )

        findViewById<TextView>(R.id.sell_title).setTextColor(
            resources.getColor(
                if (post.userChoice == ReactionType.SELL) R.color.white else
                    R.color.sell
            )
        )

        findViewById<TextView>(R.id.hold_title).setTextColor(
            resources.getColor(
                if (post.userChoice == ReactionType.HOLD) R.color.white else
                    R.color.hold
            )
        )
    }

    /**
     * The request runs off the main thread in a new scope that has no dispatcher of its own. The
     * returned News is drawn on Main, but it does not replace the news field. If the call throws,
     * the exception goes to handler and no redraw happens, so the locally set choice stays on
     * screen.
     */
    private fun setReaction(reaction: NewsReaction, postId: Int) {
        CoroutineScope(Job() + handler).launch {
            val news = SelneVioApp.getInstance().api.setNewsReaction(reaction, postId)
            launch(Dispatchers.Main) {
                this@WebActivity.updateLikes(news)
            }
        }
    }

    /**
     * The URL is loaded on Main only after Web.requestProfile returns normally; an exception goes
     * to handler and skips the load.
     */
    private fun loadUrlWithProfile() {
        CoroutineScope(Job() + handler).launch {
            Web.requestProfile()
            launch(Dispatchers.Main) {
                this@WebActivity.findViewById<WebView>(R.id.web_view).loadUrl(url)
            }
        }
    }


    /**
     * Every menu item, including the up button, is treated as back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // When opened from a push, back starts SplashActivity and finishes this activity instead
        // of using the default back behaviour.
        if(fromPush) {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }else{
            super.onBackPressed()
        }
    }

    /**
     * Passes doYouNeedPin as "do_you_need_login"; its result uses REQ_PIN_CODE, which
     * onActivityResult does not match.
     */
    private fun openPin() {
        val newIntent = Intent(this, PinActivity::class.java)
        newIntent.putExtra("do_you_need_login", Settings.doYouNeedPin())
        this.startActivityForResult(newIntent, REQ_PIN_CODE)
    }
}
