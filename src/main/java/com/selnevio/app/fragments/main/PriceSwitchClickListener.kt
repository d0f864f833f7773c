/*
 * Handles a tap on the price switch itself, with the same premium gate as the price row. With
 * premium it flips the stored price type and updates the label. The switch is not toggled here
 * because a Switch toggles itself when clicked.
 */
package com.selnevio.app.fragments.main

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.TextView
import com.selnevio.app.R
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.Settings

class PriceSwitchClickListener(private val rootView: View, private val fragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (!Settings.isPremiumPurchased) {
            val i = Intent(fragment.activity, PremiumActivity::class.java)
            i.putExtra("from", "edit_price")
            fragment.startActivity(i)
        } else {
            // The tap is logged only on the premium path, unlike the row listener.
            Log.d(DataCache.TAP_TAG, "sw_price ${fragment.activity?.componentName?.shortClassName}")
            Settings.setTypePrice(!Settings.isMarketPrice)
            rootView.findViewById<TextView>(R.id.tv_price).text = if (Settings.isMarketPrice) rootView.resources.getString(R.string.market) else rootView.resources.getText(R.string.user)
        }
    }
}
