/*
 * Logs the tap, inverts the sw_zero switch and the isShowZeroPayouts setting, then clears cached
 * dividend data.
 */
package com.selnevio.app.fragments.main

import android.util.Log
import android.view.View
import android.widget.Switch

import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.Settings

internal class SettingsZeroPayoutsClickListener(
    private val parentView: View,
    private val fragment: SettingsFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The log text matches the zero-assets listener's, so taps on the two buttons log
        // identically.
        Log.d(
            DataCache.TAP_TAG, "btn_zero "
                    + fragment.activity?.componentName?.shortClassName
        )
        parentView.findViewById<Switch>(R.id.sw_zero).isChecked =
            !parentView.findViewById<Switch>(R.id.sw_zero).isChecked
        Settings.isShowZeroPayouts = !Settings.isShowZeroPayouts
        // Runs after the setting flips, so any dividend data cached before the change is
        // discarded.
        DataCache.clearDividendsData()
    }

}
