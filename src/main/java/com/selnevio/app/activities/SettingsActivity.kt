/*
 * Shows and edits the user's settings: currency, price mode, tax switch and percent, news pushes,
 * PIN, language, and links to premium, report, help and outside pages. onCreate binds each row and
 * switch once, and the handlers write straight into Settings. onResume re-reads Settings each time
 * the screen comes back, for example from PinActivity or PremiumActivity, and refreshes row
 * visibility and switch states. Handlers that change data-affecting values set the shared flag
 * isResetSettings, and onBackPressed reads it to restart MainActivity in a fresh task instead of
 * just finishing. Push-state and device-data calls run in throwaway coroutine scopes that use
 * Web.handler.
 */
package com.selnevio.app.activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.adapters.LanguageDialogAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import com.selnevio.app.data.DeviceData
import com.selnevio.app.data.PushState
import com.selnevio.app.dialogs.CashbackDialog
import com.selnevio.app.dialogs.PromoDialog
import com.selnevio.app.extensions.updateSubscriptions
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.FCMService
import com.selnevio.app.utils.Settings
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.revenuecat.purchases.Purchases
import com.shawnlin.numberpicker.NumberPicker
import com.wootric.androidsdk.Wootric
import com.wootric.androidsdk.objects.WootricCustomThankYou
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {

    /**
     * Built with the activity as its context while the field is initialised. Its promoActivated
     * callback is assigned in onResume, which runs before the user can tap btn_promo.
     */
    private var promoDialog = PromoDialog(this)
    /**
     * Its goTo callback is assigned in the btn_percent_cashback handler, right after the dialog is
     * shown.
     */
    val cashbackDialog = CashbackDialog(this)

    companion object {
        // Kept in the companion so it outlives a single instance, including the fresh instance
        // that updateLocale starts. Handlers set it, and only onBackPressed clears it, at the
        // moment it triggers the restart.
        var isResetSettings = false
    }

    /**
     * Maps a locale code to its display name. The language dialog lists these pairs in map order.
     * A code missing from the map yields null, and the current-language label then shows nothing.
     */
    private val languageData = mapOf(
        Pair("en", "English"),
        Pair("ru", "Русский")
    )

    override fun onResume() {
        super.onResume()
        // Non-premium users get the promo and ad-removal rows. Their switches are also forced to
        // taxes off and price on, overriding the values onCreate loaded from Settings.
        if(!Settings.isPremiumPurchased()){
            findViewById<FrameLayout>(R.id.btn_promo).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.btn_disable_ads).visibility = View.VISIBLE
            findViewById<Switch>(R.id.sw_taxes).isChecked = false
            findViewById<Switch>(R.id.sw_price).isChecked = true
        }
        // The three PIN rows exclude each other: set shows only when doYouNeedPin is false, while
        // remove and change show only when it is true. Refreshing them here updates the rows after
        // returning from PinActivity.
        findViewById<FrameLayout>(R.id.btn_set_pin).visibility = if(Settings.doYouNeedPin()) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.btn_remove_pin).visibility = if(Settings.doYouNeedPin()) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.btn_change_pin).visibility = if(Settings.doYouNeedPin()) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.tv_price).text = if(Settings.isMarketPrice) resources.getString(R.string.market) else resources.getText(R.string.user)
        // The broker and cashback rows show only for locale "ru". Any other locale, or null, hides
        // them.
        findViewById<FrameLayout>(R.id.btn_brokers).visibility = if(Settings.locale == "ru") View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.btn_percent_cashback).visibility = if(Settings.locale == "ru") View.VISIBLE else View.GONE
        // The switch is on for every currency except "RUB".
        findViewById<Switch>(R.id.sw_currency).isChecked = Settings.currency != "RUB"
        findViewById<Switch>(R.id.sw_news).isChecked = Settings.isPushingNews
        findViewById<TextView>(R.id.tv_currency).text = Settings.currency

        // Reassigned on every resume. A valid promo is stored first, then PremiumActivity opens.
        promoDialog.promoActivated = { promo ->
            Settings.setPromo(promo)
            startActivity(Intent(this, PremiumActivity::class.java))
        }
    }

    override fun onBackPressed() {
        // With a pending reset, MainActivity starts with from=settings. NEW_TASK|CLEAR_TASK
        // empties the back stack, this screen included, so the main screen is rebuilt with the new
        // settings. The flag is cleared first so the next back press does not restart again.
        if(isResetSettings) {
            isResetSettings = false
            startActivity(
                Intent(this, MainActivity::class.java).putExtra("from", "settings")
                    .apply {
                        flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    })
        }
        else {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item, including the up arrow enabled in onCreate, goes through the back logic
        // before the default handling.
        onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        Purchases.sharedInstance.updateSubscriptions()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // A null locale falls back to the "en" key, so the label reads "English".
        findViewById<TextView>(R.id.tv_current_locale).text = languageData[Settings.locale ?: "en"]
        findViewById<TextView>(R.id.tv_currency).text = Settings.currency
        // Shows the stored percent with a sign, e.g. 13 becomes "13%".
        findViewById<TextView>(R.id.tv_texas).text = "${Settings.percentTaxes}%"
        findViewById<Switch>(R.id.sw_price).isChecked = Settings.isMarketPrice
        findViewById<Switch>(R.id.sw_taxes).isChecked = Settings.isTaxes

        findViewById<FrameLayout>(R.id.btn_auth).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_auth " + this.componentName.shortClassName)
            startActivity(Intent(this, AuthActivity::class.java))
        }

        findViewById<FrameLayout>(R.id.btn_report).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_report " + this.componentName.shortClassName)
            startActivity(Intent(this, ReportActivity::class.java))
        }

        findViewById<FrameLayout>(R.id.btn_percent_cashback).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_percent_cashback " + this.componentName.shortClassName)
            cashbackDialog.customDialog.show()
            // goTo is set after show() and is only read when the dialog invokes it. It opens an
            // outside sign-up page in the browser.
            cashbackDialog.goTo = {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://ndflka.ru/user/signup?invite=YOUR_INVITE_CODE"))
                startActivity(browserIntent)
            }

        }

        findViewById<FrameLayout>(R.id.btn_brokers).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_brokers " + this.componentName.shortClassName)
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToBrokers)
            startActivity(Intent(this, BrokersActivity::class.java))
        }

        // The three PIN handlers all pass do_you_need_login. They differ only in the mode extra
        // they add: set_pin, remove_pin or pin_request.
        findViewById<FrameLayout>(R.id.btn_set_pin).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_set pin " + this.componentName.shortClassName)
            val intent = Intent(this, PinActivity::class.java)
            intent.putExtra("do_you_need_login", true)
            intent.putExtra("set_pin", true)
            startActivity(intent)
        }
        findViewById<FrameLayout>(R.id.btn_remove_pin).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_remove pin " + this.componentName.shortClassName)
            val intent = Intent(this, PinActivity::class.java)
            intent.putExtra("do_you_need_login", true)
            intent.putExtra("remove_pin", true)
            startActivity(intent)
        }
        findViewById<FrameLayout>(R.id.btn_change_pin).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_remove pin " + this.componentName.shortClassName)
            val intent = Intent(this, PinActivity::class.java)
            intent.putExtra("do_you_need_login", true)
            intent.putExtra("pin_request", true)
            startActivity(intent)
        }

        findViewById<FrameLayout>(R.id.btn_currency).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_currency " + this.componentName.shortClassName)
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToChangeCurrency)
            // Switches between the two currencies: "RUB" becomes "USD", and any other value
            // becomes "RUB".
            Settings.currency = if(Settings.currency == "RUB") "USD" else "RUB"
            isResetSettings = true
            // A tap on the row does not toggle the switch, so it is flipped by hand here. The
            // switch's own handler below skips this because the tap has already toggled it.
            findViewById<Switch>(R.id.sw_currency).isChecked = ! findViewById<Switch>(R.id.sw_currency).isChecked
            findViewById<TextView>(R.id.tv_currency).text = Settings.currency
        }

        findViewById<Switch>(R.id.sw_news).setOnClickListener{
            Log.d(DataCache.TAP_TAG, "sw_ads " + this.componentName.shortClassName)
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToSwAds)
            // Asks the server for the opposite of the current state. The stored flag flips only
            // when the call returns, so until then it differs from the switch the tap already
            // toggled.
            val pushState = if(Settings.isPushingNews) Enums.PushState.DISABLED else Enums.PushState.ENABLED
            // A new scope per tap, not tied to the activity's lifecycle. An exception from
            // setPushState goes to Web.handler, and the flag flip after it never runs.
            CoroutineScope(Job() + Web.handler).launch {
                SelneVioApp.instance.api.setPushState(
                    FCMService.PushType.NEWS.toString(),
                    PushState(pushState.toString()))
                launch(Dispatchers.Main) {
                    Settings.isPushingNews = !Settings.isPushingNews
                }
            }
        }

        // Unlike the switch, the row flips both the switch and the stored flag only after the
        // server call returns, on the main thread. If the call fails, neither changes.
        findViewById<FrameLayout>(R.id.btn_news).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_ads " + this.componentName.shortClassName)
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToSwAds)
            val pushState = if(Settings.isPushingNews) Enums.PushState.DISABLED else Enums.PushState.ENABLED
            CoroutineScope(Job() + Web.handler).launch {
                SelneVioApp.instance.api.setPushState(
                    FCMService.PushType.NEWS.toString(),
                    PushState(pushState.toString()))
                launch(Dispatchers.Main) {
                    findViewById<Switch>(R.id.sw_news).isChecked = ! findViewById<Switch>(R.id.sw_news).isChecked
                    Settings.isPushingNews = !Settings.isPushingNews
                }
            }
        }
        findViewById<Switch>(R.id.sw_currency).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "sw_currency " + this.componentName.shortClassName)
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToChangeCurrency)
            Settings.currency = if(Settings.currency == "RUB") "USD" else "RUB"
            isResetSettings = true
            findViewById<TextView>(R.id.tv_currency).text = Settings.currency
        }
        // Premium-gated. Premium users toggle between market and user price, and the switch and
        // label are brought in line by hand. Everyone else is sent to PremiumActivity.
        findViewById<FrameLayout>(R.id.btn_price).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_price " + this.componentName.shortClassName)
            if(!Settings.isPremiumPurchased()){
                val intent = Intent(this, PremiumActivity::class.java)
                intent.putExtra("from", "edit_price")
                startActivity(intent)
            }
            else {
                Settings.setTypePrice(!Settings.isMarketPrice)
                isResetSettings = true
                findViewById<Switch>(R.id.sw_price).isChecked =
                    !findViewById<Switch>(R.id.sw_price).isChecked
                findViewById<TextView>(R.id.tv_price).text =
                    if (Settings.isMarketPrice) resources.getString(R.string.market) else resources.getText(
                        R.string.user
                    )
            }
        }

        findViewById<Switch>(R.id.sw_price).setOnClickListener {
            // The tap has already toggled the switch even when premium is missing. On return,
            // onResume forces it back on for non-premium users.
            if(!Settings.isPremiumPurchased()){
              val intent =  Intent(this, PremiumActivity::class.java)
                intent.putExtra("from", "edit_price")
                startActivity(intent)
            }
            else {
                Log.d(
                    DataCache.TAP_TAG,
                    "sw_price " + this.componentName.shortClassName
                )
                // Only the label is updated, since the switch toggled itself.
                Settings.setTypePrice(!Settings.isMarketPrice)
                isResetSettings = true
                findViewById<TextView>(R.id.tv_price).text =
                    if (Settings.isMarketPrice) resources.getString(R.string.market) else resources.getText(
                        R.string.user
                    )
            }
        }
        findViewById<TextView>(R.id.tv_edit_taxes).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "tv_edit_taxes " + this.componentName.shortClassName)
            showDialog()
        }
        // The row flips the switch and then stores its new state, so the switch and
        // Settings.isTaxes stay equal.
        findViewById<ConstraintLayout>(R.id.btn_taxes).setOnClickListener {
                Log.d(DataCache.TAP_TAG, "btn_taxes " + this.componentName.shortClassName)
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToTaxes)
            if(!Settings.isPremiumPurchased()) {
                val intent = Intent(this, PremiumActivity::class.java)
                intent.putExtra("from", "taxes")
                startActivity(intent)
            }
            else {
                findViewById<Switch>(R.id.sw_taxes).isChecked =
                    !findViewById<Switch>(R.id.sw_taxes).isChecked
                Settings.isTaxes = findViewById<Switch>(R.id.sw_taxes).isChecked
                isResetSettings = true
            }
        }

        findViewById<Switch>(R.id.sw_taxes).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "sw_taxes " + this.componentName.shortClassName)
            if(!Settings.isPremiumPurchased()) {
                val intent = Intent(this, PremiumActivity::class.java)
                intent.putExtra("from", "taxes")
                startActivity(intent)
            }
            else {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToTaxes)
                // Stores the state the tap just gave the switch.
                Settings.isTaxes = findViewById<Switch>(R.id.sw_taxes).isChecked
                isResetSettings = true
            }
        }

        findViewById<FrameLayout>(R.id.btn_subscription).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_subscription " + this.componentName.shortClassName)

            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationSubscriptionTap)
            // Non-premium users open PremiumActivity with from=close and this screen finishes, so
            // leaving the premium screen does not return here. Premium users open the bonus
            // screen.
            if(!Settings.isPremiumPurchased()) {
                startActivity(
                    Intent(this, PremiumActivity::class.java)
                        .putExtra("from", "close")
                )
                finish()
            }
            else
                startActivity(
                    Intent(this, PremiumBonusActivity::class.java)
                )
        }

        findViewById<FrameLayout>(R.id.btn_language_settings).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_language_settings " + this.componentName.shortClassName)
            changeLanguage(this)
        }

        findViewById<FrameLayout>(R.id.btn_promo).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_promo " + this.componentName.shortClassName)
            promoDialog.customDialog.show()
        }

        findViewById<FrameLayout>(R.id.btn_telegram).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_telegram " + this.componentName.shortClassName)
            val url: String
            val appLink: String
            // Locale "ru" picks one social channel, and any other locale picks the other. Each has
            // an app deep link, tried first, and a web page kept as a fallback.
            if(Settings.locale == "ru") {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationGoToTelegram)
                appLink = "tg://resolve?domain=examplechannel"
                url = "https://t.me/examplechannel"
            }
            else {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationGoToTwitter)
                url =  "https://twitter.com/ExampleApp"
                appLink = "twitter://user?screen_name=ExampleApp"

            }
            // startActivity throws when no installed app handles the deep link's scheme. The catch
            // offers the web page through the snackbar action.
            try {
                val intent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(appLink))
                startActivity(intent)
            } catch (e: Exception) {
                // No app handles the deep link: offer opening the web page instead
                val snackbar = Snackbar.make(
                    findViewById<ViewGroup>(android.R.id.content).getChildAt(0),
                    R.string.error_social,
                    Snackbar.LENGTH_LONG
                )
                snackbar.setAction("ОК"){
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(browserIntent)
                }
                snackbar.show()
            }
        }

        findViewById<FrameLayout>(R.id.btn_disable_ads).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_disable_ads " + this.componentName.shortClassName)
            startActivity(Intent(this, PremiumActivity::class.java).apply {
                putExtra("from", "disable_ads")
            })
        }

        findViewById<FrameLayout>(R.id.btn_privacy_policy).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_privacy_policy " + this.componentName.shortClassName)
            // Opens in whatever app handles ACTION_VIEW for the page. Unlike the social link, this
            // call is not wrapped in a try.
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://planner.example/privacy")))
        }

        findViewById<FrameLayout>(R.id.btn_terms_of_use).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_terms_of_use " + this.componentName.shortClassName)
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://planner.example/eula")))
        }

        findViewById<FrameLayout>(R.id.btn_feedback).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_feedback " + this.componentName.shortClassName)
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationGoToFeedback)
            // Initialised on each tap. setSurveyImmediately asks the library to show the survey
            // now rather than wait for its own timing, and the survey language follows
            // Settings.locale.
            val wootric: Wootric = Wootric.init(this, SelneVioApp.CLIENT_ID, SelneVioApp.CLIENT_TOKEN)
            wootric.setSurveyImmediately(true)
            val customThankYou = WootricCustomThankYou()
            customThankYou.setText(resources.getString(R.string.wootric_thank_you))
            wootric.setProductName(resources.getString(R.string.app_name))
            wootric.setSurveyColor(R.color.colorPrimaryDark)
            wootric.setCustomThankYou(customThankYou)
            wootric.setLanguageCode(Settings.locale)
            wootric.survey()
        }

        findViewById<FrameLayout>(R.id.btn_faq).setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_faq " + this.componentName.shortClassName)
            startActivity(Intent(this, TutorialActivity::class.java))
        }
    }



    /**
     * Builds a new bottom sheet on each call, listing languageData in a three-column grid. Picking
     * an entry sets the reset flag and calls updateLocale, which finishes this screen and
     * relaunches it.
     */
    private fun changeLanguage(context: Context) {
        // The click lambda reads this at click time. It is assigned after the dialog is built and
        // before show(), so it is set by the time an item can be tapped.
        var languageDialog: BottomSheetDialog? = null
        val dialog =
            BottomSheetDialog(context)
        val rateView = dialog.layoutInflater.inflate(R.layout.dialog_language_settings, null)
        val rvAdapter = LanguageDialogAdapter()
        rvAdapter.setData(languageData.toList())
        rvAdapter.onItemClick = {locale ->
            isResetSettings = true
            updateLocale(locale)
            languageDialog?.dismiss()
            rvAdapter.notifyDataSetChanged()
        }
        rateView.findViewById<RecyclerView>(R.id.rv_languages).apply {
            layoutManager = GridLayoutManager(context, 3)
            adapter = rvAdapter
        }

        dialog.setContentView(rateView)
        languageDialog = dialog
        dialog.show()
    }


    /**
     * Applies the new locale to the JVM default, the activity's resources and the application's
     * resources, and saves it in Settings. It then reports device data and restarts this screen in
     * a fresh task, so views inflate with the new language. The suppression covers
     * updateConfiguration and config.locale.
     */
    @Suppress("DEPRECATION")
    private fun updateLocale(locale: String) {
        val config: Configuration = resources.configuration
        Locale.setDefault(Locale(locale))
        config.setLocale(Locale(locale))
        resources.updateConfiguration(config, resources.displayMetrics)
        Settings.locale = locale
        // finish() only schedules the close, so the rest of the method, including the relaunch,
        // still runs.
        finish()
        config.locale = Locale(locale)
        SelneVioApp.instance.resources.updateConfiguration(config, SelneVioApp.instance.resources.displayMetrics)
        // Sent in the background without waiting. A failure goes to Web.handler and does not stop
        // the relaunch.
        CoroutineScope(Job() + Web.handler).launch {
            SelneVioApp.instance.api.sendDeviceData(DeviceData(59,
                Settings.sid, Settings.locale ?: "RU", Settings.token
            ))
        }

        // CLEAR_TASK drops the old stack. isResetSettings is still true in the companion, so
        // pressing back in the new instance restarts MainActivity.
        startActivity(
            Intent(this, SettingsActivity::class.java).apply{flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK})
    }

    /**
     * Opens a picker preset to the stored percent. newTaxes follows the picker, and only OK writes
     * it to Settings and the label, while close discards it. Example: stored 13, scrolled to 15,
     * OK gives "15%" and percentTaxes 15.
     */
    private fun showDialog() {
        val d = Dialog(this)
        d.setTitle("NumberPicker")
        d.setContentView(R.layout.dialog_taxes)
        var newTaxes = Settings.percentTaxes
        val np = d.findViewById<NumberPicker>(R.id.number_picker).apply {
            orientation = NumberPicker.HORIZONTAL
            value = Settings.percentTaxes
        }

        d.findViewById<ImageButton>(R.id.logout_close).apply {
            setOnClickListener {
                d.dismiss()
            }
        }
        d.findViewById<Button>(R.id.btn_ok).apply {
            setOnClickListener {
                // This findViewById is the activity's, not the dialog's, so it updates the label
                // on the settings screen.
                findViewById<TextView>(R.id.tv_texas).text = "$newTaxes%"
                Settings.percentTaxes = newTaxes
                d.dismiss()
            }
        }

        // The listener is attached after the initial value is set, so presetting it does not fire.
        // Pressing OK without scrolling writes back the same stored value.
        d.findViewById<NumberPicker>(R.id.number_picker).setOnValueChangedListener { _, _, newVal ->
            newTaxes = newVal
        }

        d.show()
    }
}
