/*
 * Logs the tap, then inverts the sw_zero_count switch and the stored isShowZeroAssets setting; the
 * fragment is used only to name the host activity in the log.
 */
package com.selnevio.app.fragments.main

import android.util.Log
import android.view.View
import android.widget.Switch

import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.Settings

internal class SettingsZeroAssetsClickListener(
        private val parentView: View,
        private val fragment: SettingsFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        Log.d(
                DataCache.TAP_TAG, "btn_zero "
                + fragment.activity?.componentName?.shortClassName
        )
        // Flipped from its own checked state, not from the setting.
        parentView.findViewById<Switch>(R.id.sw_zero_count).isChecked =
                !parentView.findViewById<Switch>(R.id.sw_zero_count).isChecked
        Settings.isShowZeroAssets = !Settings.isShowZeroAssets
    }


}
