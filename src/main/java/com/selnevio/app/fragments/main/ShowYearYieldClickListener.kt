/*
 * Toggles the setting that shows yearly yield, with no premium check. The instance handles taps on
 * the row and also flips the switch so the two stay in step. The companion handles taps on the
 * switch, which toggles itself, so the companion only flips the setting.
 */
package com.selnevio.app.fragments.main

import android.util.Log
import android.view.View
import android.widget.Switch
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.Settings

class ShowYearYieldClickListener(private val rootView: View, private val fragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        Log.d(DataCache.TAP_TAG, "btn_show_future_div ${fragment.activity?.componentName?.shortClassName}")
        Settings.isShowYearYield = !Settings.isShowYearYield
        rootView.findViewById<Switch>(R.id.sw_show_year_yield).isChecked = !rootView.findViewById<Switch>(R.id.sw_show_year_yield).isChecked
    }

    /**
     * The listener of the switch itself.
     */
    companion object : View.OnClickListener {
        override fun onClick(v: View) {
            Settings.isShowYearYield = !Settings.isShowYearYield
        }
    }
}
