/*
 * Opens the app's social channel: a Russian locale goes to Telegram and any other locale to
 * Twitter, each logged as an analytics event. The app-scheme link is tried first.
 */
package com.selnevio.app.fragments.main

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.selnevio.app.R
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.Settings
import com.google.android.material.snackbar.Snackbar

class SocialLinkClickListener (private val fragment: SettingsFragment): View.OnClickListener {
    override fun onClick(v: View) {
        Log.d(DataCache.TAP_TAG, "btn_telegram ${fragment.activity?.componentName?.shortClassName}")
        val uriWeb: String
        val uri: String
        // Only the exact string "ru" picks Telegram; any other value, null included, picks
        // Twitter.
        if (Settings.locale == "ru") {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationGoToTelegram)
            uriWeb = "https://t.me/ExampleChannel"
            uri = "tg://resolve?domain=ExampleChannel"
        } else {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationGoToTwitter)
            uriWeb = "https://twitter.com/ExampleAccount"
            uri = "twitter://user?screen_name=ExampleAccount"
        }
        // Try the app link first; without a handling app, offer the web link in a snackbar
        try {
            fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (e: Exception) {
            // The snackbar attaches to the first child of the content view; the host activity must
            // be a MainActivity.
            val snackbar = Snackbar.make(((fragment.activity as MainActivity).findViewById<View>(android.R.id.content) as ViewGroup)
                .getChildAt(0) as ViewGroup, R.string.error_social, Snackbar.LENGTH_LONG)
            // Tapping the action opens the web address through OpenUrlClickListener.
            snackbar.setAction("\u041e\u041a", OpenUrlClickListener(fragment, uriWeb))
            snackbar.show()
        }
    }
}
