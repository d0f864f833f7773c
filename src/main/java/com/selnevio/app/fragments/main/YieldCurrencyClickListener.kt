/*
 * Toggles the Settings yield-currency flag per click without touching any switch.
 */
package com.selnevio.app.fragments.main

import android.view.View
import com.selnevio.app.utils.Settings

object YieldCurrencyClickListener: View.OnClickListener {
    override fun onClick(v: View) {
        Settings.isYieldCurrency = !Settings.isYieldCurrency
    }
}
