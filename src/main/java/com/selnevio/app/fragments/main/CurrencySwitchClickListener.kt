/*
 * Flips the yield-currency switch and the Settings flag together on each click, so they match only
 * if they started matched.
 */
package com.selnevio.app.fragments.main

import android.view.View
import android.widget.Switch
import com.selnevio.app.R
import com.selnevio.app.utils.Settings

class CurrencySwitchClickListener(private val rootView: View): View.OnClickListener {
    override fun onClick(v: View) {
        rootView.findViewById<Switch>(R.id.sw_currency_yields).isChecked = !rootView.findViewById<Switch>(R.id.sw_currency_yields).isChecked
        Settings.isYieldCurrency = !Settings.isYieldCurrency
    }
}
