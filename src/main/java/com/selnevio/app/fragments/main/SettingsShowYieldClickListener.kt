/*
 * Logs the tap, then inverts both the stored isShowYield setting and the sw_show_yield switch
 * found in parentView.
 */
package com.selnevio.app.fragments.main

import android.util.Log
import android.view.View
import android.widget.Switch

import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.Settings

internal class SettingsShowYieldClickListener(
    private val parentView: View,
    private val fragment: SettingsFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        Log.d(
            DataCache.TAP_TAG, "btn_show_future_div "
                    + fragment.activity?.componentName?.shortClassName
        )
        Settings.isShowYield = !Settings.isShowYield
        // Each is flipped independently of the other, so the setting and the switch stay in step
        // only if they matched before the tap.
        parentView.findViewById<Switch>(R.id.sw_show_yield).isChecked =
            !parentView.findViewById<Switch>(R.id.sw_show_yield).isChecked
    }

}
