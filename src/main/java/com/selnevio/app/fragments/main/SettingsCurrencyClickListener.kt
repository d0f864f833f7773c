/*
 * Logs the tap with the host activity's short class name, sends an analytics event, and hands the
 * currency picked in the dialog to the fragment's updatePortfolioCurrency.
 */
package com.selnevio.app.fragments.main

import android.content.Context
import android.util.Log
import android.view.View

import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.CurrencyUtils

/**
 * Opens the currency dialog when the currency button is tapped.
 */
internal class SettingsCurrencyClickListener(
        private val parentView: View,
        private val fragment: SettingsFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        Log.d(
                DataCache.TAP_TAG, "btn_currency "
                + fragment.activity?.componentName?.shortClassName
        )
        AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToChangeCurrency)
        // requireActivity throws if the fragment has no activity, whereas the log line above
        // tolerates that case by printing null.
        CurrencyUtils.openCurrencyDialog(
                parentView.context,
                fragment.requireActivity().layoutInflater,
                { currency -> fragment.updatePortfolioCurrency(currency) }
        )
    }

}
