/*
 * Handles a tap on the price row in settings. Without premium it opens the premium screen, tagged
 * as coming from price editing. With premium it flips between market and user price, then toggles
 * the row's switch and updates its label to match.
 */
package com.selnevio.app.fragments.main

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.selnevio.app.R
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.Settings

class PriceButtonClickListener(private val rootView: View, private val fragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        Log.d(DataCache.TAP_TAG, "btn_price ${fragment.activity?.componentName?.shortClassName}")
        if (!Settings.isPremiumPurchased) {
            val i = Intent(fragment.activity, PremiumActivity::class.java)
            i.putExtra("from", "edit_price")
            fragment.startActivity(i)
        } else {
            // The stored type is flipped first, so the label below reads the new value. The switch
            // is toggled by hand because the row, not the switch, took the tap.
            Settings.setTypePrice(!Settings.isMarketPrice)
            rootView.findViewById<Switch>(R.id.sw_price).isChecked = !rootView.findViewById<Switch>(R.id.sw_price).isChecked
            // The label shows the market string when the new setting is market price, and the user
            // string otherwise.
            rootView.findViewById<TextView>(R.id.tv_price).text = if (Settings.isMarketPrice) rootView.resources.getString(R.string.market) else rootView.resources.getText(R.string.user)
        }
    }
}
