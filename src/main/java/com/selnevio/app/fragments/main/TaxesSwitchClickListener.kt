/*
 * Handles a tap on the taxes switch itself, behind the same premium gate as the taxes row. With
 * premium it sends a tap event and pushes the tax percent and the switch's checked state to the
 * server. The switch has already toggled itself on the click, so nothing is flipped here.
 */
package com.selnevio.app.fragments.main

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Switch
import com.selnevio.app.R
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TaxesSwitchClickListener(private val rootView: View, private val fragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        Log.d(DataCache.TAP_TAG, "sw_taxes ${fragment.activity?.componentName?.shortClassName}")
        if (!Settings.isPremiumPurchased) {
            val i = Intent(fragment.activity, PremiumActivity::class.java)
            i.putExtra("from", "taxes")
            fragment.startActivity(i)
        } else {
            // Unlike the row listener, this event goes out only on the premium path, and it is a
            // different event.
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToTaxes)
            // Each tap starts its own independent scope and request.
            CoroutineScope(Job() + fragment.coroutineHandler).launch {
                Web.updatePortfolioTaxes(Settings.getPercentTaxes(), rootView.findViewById<Switch>(R.id.sw_taxes).isChecked)
            }
        }
    }
}
