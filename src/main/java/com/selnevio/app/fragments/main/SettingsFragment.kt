/*
 * Builds the settings screen, where each row or switch changes a stored preference or opens
 * another screen. onViewCreated only attaches listeners, either inline ones or separate listener
 * classes built with the root view and this fragment. onResume then reloads every switch state,
 * label and row visibility from Settings and DataCache, so changes made on other screens show up
 * when the user returns. Server updates for news pushes and portfolio currency run in detached
 * coroutines whose failures go to coroutineHandler. changeTheme and showDialog are the callbacks
 * for theme changes and tax editing.
 */
package com.selnevio.app.fragments.main

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.selnevio.app.R
import com.selnevio.app.activities.AuthActivity
import com.selnevio.app.activities.BrokersActivity
import com.selnevio.app.activities.FaqActivity
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.PinActivity
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.activities.PremiumBonusActivity
import com.selnevio.app.activities.ReportActivity
import com.selnevio.app.activities.TutorialActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.Settings
import com.shawnlin.numberpicker.NumberPicker
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SettingsFragment : Fragment(R.layout.fragment_settings), MainActivityFragment {

    /**
     * Nothing is refreshed on this call; the screen reloads all of its shown state in onResume
     * instead.
     */
    override fun updateContent() {}

    /**
     * Root view kept for onResume and showDialog's callers to find widgets; the fragment lifecycle
     * runs onViewCreated before onResume, so it is set by the time onResume reads it.
     */
    lateinit var viewLayout : View

    /**
     * Only text that is fixed while the screen is open and the click listeners are set here;
     * switch states and row visibility are left to onResume, which runs after this.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLayout = view

        view.findViewById<TextView>(R.id.tv_build_version).text = "%s%s".format("1.86", if ("release" == "release") "" else " beta")

        Settings.getLanguage()

        // Label and switch both depend on the stored style: only "dark" counts as dark, and any
        // other value shows the light label with the switch off.
        view.findViewById<TextView>(R.id.tv_theme).text = resources.getText(if (Settings.getStyle().equals("dark")) R.string.dark_theme else R.string.light_theme)
        view.findViewById<Switch>(R.id.sw_theme).setChecked(Settings.getStyle().equals("dark"))

        view.findViewById<FrameLayout>(R.id.btn_show_yield).setOnClickListener(SettingsShowYieldClickListener(view, this))
        view.findViewById<FrameLayout>(R.id.btn_show_year_yield).setOnClickListener(ShowYearYieldClickListener(view, this))
        // Each inline listener logs the tap under DataCache.TAP_TAG with the host's short class
        // name, which is logged as null if the fragment has no activity, then starts the target
        // screen.
        view.findViewById<FrameLayout>(R.id.btn_faq).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(DataCache.TAP_TAG, "btn_faq %s".format(activity?.componentName?.shortClassName))
                startActivity(Intent(activity, FaqActivity::class.java))
            }
        })
        view.findViewById<FrameLayout>(R.id.btn_auth).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(DataCache.TAP_TAG, "btn_auth %s".format(activity?.componentName?.shortClassName))
                startActivity(Intent(activity, AuthActivity::class.java))
            }
        })
        view.findViewById<FrameLayout>(R.id.btn_report).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(DataCache.TAP_TAG, "btn_report %s".format(activity?.componentName?.shortClassName))
                startActivity(Intent(activity, ReportActivity::class.java))
            }
        })
        view.findViewById<FrameLayout>(R.id.btn_percent_cashback).setOnClickListener(CashbackClickListener(this))
        view.findViewById<FrameLayout>(R.id.btn_brokers).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(DataCache.TAP_TAG, "btn_brokers %s".format(activity?.componentName?.shortClassName))
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToBrokers)
                startActivity(Intent(activity, BrokersActivity::class.java))
            }
        })
        // The three PIN rows all open PinActivity with do_you_need_login set and differ by one
        // flag: set_pin, remove_pin or pin_request. onResume shows either the set row alone or the
        // remove and change rows, so just one path is offered at a time.
        view.findViewById<FrameLayout>(R.id.btn_set_pin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(DataCache.TAP_TAG, "btn_set pin %s".format(activity?.componentName?.shortClassName))
                var intent = Intent(activity, PinActivity::class.java)
                intent.putExtra("do_you_need_login", true)
                intent.putExtra("set_pin", true)
                startActivity(intent)
            }
        })
        view.findViewById<FrameLayout>(R.id.btn_remove_pin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(DataCache.TAP_TAG, "btn_remove pin %s".format(activity?.componentName?.shortClassName))
                var intent = Intent(activity, PinActivity::class.java)
                intent.putExtra("do_you_need_login", true)
                intent.putExtra("remove_pin", true)
                startActivity(intent)
            }
        })
        view.findViewById<FrameLayout>(R.id.btn_change_pin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(DataCache.TAP_TAG, "btn_remove pin %s".format(activity?.componentName?.shortClassName))
                var intent = Intent(activity, PinActivity::class.java)
                intent.putExtra("do_you_need_login", true)
                intent.putExtra("pin_request", true)
                startActivity(intent)
            }
        })
        view.findViewById<FrameLayout>(R.id.btn_currency).setOnClickListener(SettingsCurrencyClickListener(view, this))
        view.findViewById<Switch>(R.id.sw_show_year_yield).setOnClickListener(ShowYearYieldClickListener)
        view.findViewById<Switch>(R.id.sw_show_yield).setOnClickListener(ShowYieldClickListener)
        view.findViewById<Switch>(R.id.sw_currency_yields).setOnClickListener(YieldCurrencyClickListener)
        view.findViewById<Switch>(R.id.sw_news).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                Log.d(DataCache.TAP_TAG, "sw_ads %s".format(activity?.componentName?.shortClassName))
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToSwAds)
                // The requested state is the opposite of the stored one, so with news pushes on,
                // DISABLED is sent. The stored flag is not changed here; SettingsNewsPushUpdate
                // only receives the target state.
                var pushState = if (Settings.isPushingNews()) Enums.PushState.DISABLED else Enums.PushState.ENABLED
                // A new Job per tap keeps one failed update from cancelling the others, and an
                // uncaught exception reaches coroutineHandler. No dispatcher is given, so the
                // block runs on Dispatchers.Default, and the scope is not tied to the fragment's
                // lifecycle.
                CoroutineScope(Job() + coroutineHandler).launch {
                    SettingsNewsPushUpdate(pushState).run(this)
                }
            }
        })
        view.findViewById<Switch>(R.id.sw_zero).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                Log.d(DataCache.TAP_TAG, "sw_zero %s".format(activity?.componentName?.shortClassName))
                // After the stored flag flips, cached dividend data is cleared so it is not reused
                // under the old setting.
                Settings.setShowZeroPayouts(!Settings.isShowZeroPayouts())
                DataCache.clearDividendsData()
            }
        })
        view.findViewById<Switch>(R.id.sw_zero_count).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                Log.d(DataCache.TAP_TAG, "sw_zero_count %s".format(activity?.componentName?.shortClassName))
                // Unlike the zero-payouts switch, this toggle clears no cached data.
                Settings.setShowZeroAssets(!Settings.isShowZeroAssets())
            }
        })
        view.findViewById<FrameLayout>(R.id.btn_news).setOnClickListener(SettingsNewsPushClickListener(view, this))
        view.findViewById<ConstraintLayout>(R.id.btn_currency_yield).setOnClickListener(CurrencySwitchClickListener(view))
        view.findViewById<FrameLayout>(R.id.btn_zero).setOnClickListener(SettingsZeroPayoutsClickListener(view, this))
        view.findViewById<FrameLayout>(R.id.btn_zero_count).setOnClickListener(SettingsZeroAssetsClickListener(view, this))
        view.findViewById<ConstraintLayout>(R.id.btn_price).setOnClickListener(PriceButtonClickListener(view, this))
        view.findViewById<Switch>(R.id.sw_price).setOnClickListener(PriceSwitchClickListener(view, this))
        // The taxes header opens the percent picker straight away, while the row and switch below
        // use their own listener classes.
        view.findViewById<TextView>(R.id.tv_edit_taxes).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToTaxesHeader)
                Log.d(DataCache.TAP_TAG, "tv_edit_taxes %s".format(activity?.componentName?.shortClassName))
                showDialog()
            }
        })
        view.findViewById<ConstraintLayout>(R.id.btn_taxes).setOnClickListener(TaxesButtonClickListener(view, this))
        view.findViewById<Switch>(R.id.sw_taxes).setOnClickListener(TaxesSwitchClickListener(view, this))
        view.findViewById<CardView>(R.id.btn_subscription).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(DataCache.TAP_TAG, "btn_subscription %s".format(activity?.componentName?.shortClassName))
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationSubscriptionTap)
                var intent : Intent
                // Without a purchase the paywall opens tagged from=settings; with one, the bonus
                // screen opens and no extra is passed.
                if (!Settings.isPremiumPurchased()) {
                    intent = Intent(activity, PremiumActivity::class.java)
                    intent.putExtra("from", "settings")
                } else {
                    intent = Intent(activity, PremiumBonusActivity::class.java)
                }
                startActivity(intent)
            }
        })
        view.findViewById<FrameLayout>(R.id.btn_promo).setOnClickListener(PromoClickListener(this))
        view.findViewById<FrameLayout>(R.id.btn_telegram).setOnClickListener(SocialLinkClickListener(this))
        view.findViewById<FrameLayout>(R.id.btn_disable_ads).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(DataCache.TAP_TAG, "btn_disable_ads %s".format(activity?.componentName?.shortClassName))
                val intent = Intent(activity, PremiumActivity::class.java)
                // Same paywall as the subscription card, but tagged from=disable_ads so it gets a
                // different entry point.
                intent.putExtra("from", "disable_ads")
                startActivity(intent)
            }
        })
        view.findViewById<FrameLayout>(R.id.btn_theme).setOnClickListener(ThemeSwitchClickListener(view, this))
        view.findViewById<Switch>(R.id.sw_theme).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The stored style flips between dark and light, and the analytics event names the
                // theme being switched to. changeTheme must run after setStyle so that the rebuilt
                // colours and the restarted screen use the new value.
                if (Settings.getStyle().equals("dark")) {
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToLightTheme)
                    Settings.setStyle("light")
                } else {
                    Settings.setStyle("dark")
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToDarkTheme)
                }
                changeTheme()
            }
        })
        // The URI goes to whichever app handles ACTION_VIEW for it, not to a screen of this app.
        view.findViewById<FrameLayout>(R.id.btn_privacy_policy).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(DataCache.TAP_TAG, "btn_privacy_policy %s".format(activity?.componentName?.shortClassName))
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://app-docs.example/privacy")))
            }
        })
        view.findViewById<FrameLayout>(R.id.btn_terms_of_use).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(DataCache.TAP_TAG, "btn_terms_of_use %s".format(activity?.componentName?.shortClassName))
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://app-docs.example/eula")))
            }
        })
        view.findViewById<FrameLayout>(R.id.btn_tutorial).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(DataCache.TAP_TAG, "btn_tutorial %s".format(activity?.componentName?.shortClassName))
                startActivity(Intent(activity, TutorialActivity::class.java))
            }
        })
    }

    // A failed server call is reported with the main screen's connection-error snack, on the main
    // thread, and skipped once the fragment is detached from its activity.
    val coroutineHandler = CoroutineExceptionHandler { _, exception ->
        CoroutineScope(Dispatchers.Main).launch {
            // The cast requires the host activity to be MainActivity, the same assumption
            // showDialog makes.
            if (activity == null) return@launch
            (activity as MainActivity).onErrorSnack()
        }
    }

    /**
     * Runs on every return to the screen, for example after PinActivity or the paywall closes, so
     * rows match changes made there.
     */
    override fun onResume() {
        super.onResume()
        // Without a purchase, the taxes switch is set off and the price switch on, but both are
        // then set again from Settings.isTaxes() and Settings.isMarketPrice() further down, which
        // decides what the user sees.
        if (!Settings.isPremiumPurchased()) {
            viewLayout.findViewById<FrameLayout>(R.id.btn_promo).visibility = View.GONE
            viewLayout.findViewById<Switch>(R.id.sw_taxes).setChecked(false)

            viewLayout.findViewById<Switch>(R.id.sw_price).setChecked(true)
        }
        // Colour priority: black during Black Friday, else the Christmas colour when isXmas, else
        // the accent. If both flags are set, Black Friday wins and the card is black.
        viewLayout.findViewById<CardView>(R.id.btn_subscription).setCardBackgroundColor(resources.getColor(if (Settings.isBlackFriday()) R.color.black else (if (Settings.isXmas()) R.color.xmas_color else R.color.colorAccent)))
        viewLayout.findViewById<FrameLayout>(R.id.btn_promo).visibility = if (Settings.isPremiumPurchased()) View.GONE else View.GONE
        // The social row label follows locale: "ru" shows Telegram and any other locale shows
        // Twitter.
        viewLayout.findViewById<TextView>(R.id.social_txt).text = if (Settings.getLocale().equals("ru")) "Telegram" else "Twitter"
        // During the Christmas period the banner is shown in place of the premium title and the
        // VIP logo, and outside it they swap back.
        viewLayout.findViewById<ImageView>(R.id.xmas_banner).visibility = if (Settings.isXmas()) View.VISIBLE else View.GONE
        viewLayout.findViewById<TextView>(R.id.premium).visibility = if (Settings.isXmas()) View.GONE else View.VISIBLE
        viewLayout.findViewById<ImageView>(R.id.logo_vip).visibility = if (Settings.isXmas()) View.GONE else View.VISIBLE
        viewLayout.findViewById<FrameLayout>(R.id.btn_disable_ads).visibility = if (Settings.isPremiumPurchased()) View.GONE else View.VISIBLE
        // The taxes and currency rows are hidden while the current portfolio is the total one and
        // shown for any other portfolio.
        viewLayout.findViewById<ConstraintLayout>(R.id.btn_taxes).visibility = if (DataCache.currentPortfolio.isTotal()) View.GONE else View.VISIBLE
        viewLayout.findViewById<FrameLayout>(R.id.btn_currency).visibility = if (DataCache.currentPortfolio.isTotal()) View.GONE else View.VISIBLE
        // Title priority: sale text comes first, then the premium label if purchased, otherwise
        // the subscription label.
        viewLayout.findViewById<TextView>(R.id.premium).text = if (Settings.isSale()) "30% Sale" else resources.getText(if (Settings.isPremiumPurchased()) R.string.premium else R.string.settings_subscription)
        // The three PIN rows follow one flag: no PIN shows only the set row, and an existing PIN
        // shows the remove and change rows instead.
        viewLayout.findViewById<FrameLayout>(R.id.btn_set_pin).visibility = if (Settings.doYouNeedPin()) View.GONE else View.VISIBLE
        viewLayout.findViewById<FrameLayout>(R.id.btn_remove_pin).visibility = if (Settings.doYouNeedPin()) View.VISIBLE else View.GONE
        viewLayout.findViewById<FrameLayout>(R.id.btn_change_pin).visibility = if (Settings.doYouNeedPin()) View.VISIBLE else View.GONE
        // The brokers and cashback rows appear only for the "ru" locale.
        viewLayout.findViewById<FrameLayout>(R.id.btn_brokers).visibility = if (Settings.getLocale().equals("ru")) View.VISIBLE else View.GONE
        viewLayout.findViewById<FrameLayout>(R.id.btn_percent_cashback).visibility = if (Settings.getLocale().equals("ru")) View.VISIBLE else View.GONE
        viewLayout.findViewById<Switch>(R.id.sw_show_year_yield).setChecked(Settings.isShowYearYield())
        viewLayout.findViewById<Switch>(R.id.sw_show_yield).setChecked(Settings.isShowYield())
        viewLayout.findViewById<Switch>(R.id.sw_currency_yields).setChecked(Settings.isYieldCurrency())
        viewLayout.findViewById<Switch>(R.id.sw_news).setChecked(Settings.isPushingNews())
        viewLayout.findViewById<Switch>(R.id.sw_zero).setChecked(Settings.isShowZeroPayouts())
        viewLayout.findViewById<Switch>(R.id.sw_zero_count).setChecked(Settings.isShowZeroAssets())
        // A null stored currency means automatic choice and shows the auto label.
        viewLayout.findViewById<TextView>(R.id.tv_currency).text = Settings.getPortfolioCurrency() ?: getString(R.string.auto)
        // The stored percent gets a percent sign, so 13 is shown as "13%".
        viewLayout.findViewById<TextView>(R.id.tv_texas).text = Settings.getPercentTaxes().toString() + "%"
        viewLayout.findViewById<Switch>(R.id.sw_price).setChecked(Settings.isMarketPrice())
        viewLayout.findViewById<Switch>(R.id.sw_taxes).setChecked(Settings.isTaxes())
        // Text is the market label when the market price is used, otherwise the user label.
        viewLayout.findViewById<TextView>(R.id.tv_price).text = if (Settings.isMarketPrice()) viewLayout.resources.getString(R.string.market) else viewLayout.resources.getText(R.string.user)
        // The price-source row is hidden for broker portfolios and shown for all others.
        viewLayout.findViewById<ConstraintLayout>(R.id.btn_price).visibility = if (DataCache.currentPortfolio.isBroker()) View.GONE else View.VISIBLE
    }

    /**
     * The colour cache is cleared and refilled for the current style before MainActivity is
     * started again and this activity is finished. This recreates the whole UI with the new theme
     * instead of updating views one by one.
     */
    internal fun changeTheme() {
        DataCache.colors.clear()
        DataCache.setColors()
        startActivity(Intent(activity, MainActivity::class.java))
        activity?.finish()
    }

    /**
     * A null currency is passed to PortfolioCurrencyUpdate as an empty string, and failures go to
     * coroutineHandler like the news update.
     */
    internal fun updatePortfolioCurrency(currency : String?) {
        CoroutineScope(Job() + coroutineHandler).launch {
            PortfolioCurrencyUpdate(this@SettingsFragment, currency ?: "").invoke(this)
        }
    }
    /**
     * Opens a dialog with a horizontal number picker set to the stored tax percent. Only the OK
     * listener gets the picked value, through the shared IntRef, while the close button gets
     * DismissClickListener with the dialog alone.
     */
    fun showDialog() {
        // Shared with the OK listener, which reads the picked value when the dialog is confirmed
        val value = Ref.IntRef()
        // Starts at the stored percent, so pressing OK without moving the picker passes that same
        // value on.
        value.element = Settings.getPercentTaxes()
        // The dialog needs the host to be MainActivity; the cast fails with any other host.
        val dialog = Dialog(activity as MainActivity)
        dialog.setTitle("NumberPicker")
        dialog.setContentView(R.layout.dialog_taxes)

        val pickerDecimal = dialog.findViewById<NumberPicker>(R.id.number_picker)
        pickerDecimal.orientation = com.shawnlin.numberpicker.NumberPicker.HORIZONTAL
        pickerDecimal.value = Settings.getPercentTaxes()

        dialog.findViewById<ImageButton>(R.id.logout_close).setOnClickListener(DismissClickListener(dialog))
        dialog.findViewById<Button>(R.id.btn_ok).setOnClickListener(PercentTaxesClickListener(this, value, dialog))

        // This is the same picker as pickerDecimal, found again. Each change overwrites value, so
        // scrolling from 13 to 14 to 15 leaves 15 for the OK listener.
        dialog.findViewById<NumberPicker>(R.id.number_picker).setOnValueChangedListener(object : NumberPicker.OnValueChangeListener {
            override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {

                value.element = newVal
            }
        })
        dialog.show()

    }
}
