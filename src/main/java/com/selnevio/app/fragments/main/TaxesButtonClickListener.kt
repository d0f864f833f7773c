/*
 * Handles a tap on the taxes row in settings. It logs the tap and sends an analytics event before
 * any premium check. Without premium it opens the premium screen. Otherwise it flips the taxes
 * switch, saves the new state, and sends the tax percent and that state to the server in a
 * coroutine.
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

class TaxesButtonClickListener(private val rootView: View, private val fragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        Log.d(DataCache.TAP_TAG, "btn_taxes ${fragment.activity?.componentName?.shortClassName}")
        AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationEditTaxInSettings)
        if (!Settings.isPremiumPurchased) {
            val i = Intent(fragment.activity, PremiumActivity::class.java)
            i.putExtra("from", "taxes")
            fragment.startActivity(i)
        } else {
            // The switch is toggled first, and both the saved setting and the request read its
            // checked state afterwards, so all three agree.
            rootView.findViewById<Switch>(R.id.sw_taxes).isChecked = !rootView.findViewById<Switch>(R.id.sw_taxes).isChecked
            Settings.setTaxes(rootView.findViewById<Switch>(R.id.sw_taxes).isChecked)
            // Each tap makes a new scope with its own Job, combined with the fragment's
            // coroutineHandler, so requests run independently of one another.
            CoroutineScope(Job() + fragment.coroutineHandler).launch {
                // The switch is read inside the coroutine, so the state it holds when the
                // coroutine runs is what gets sent.
                Web.updatePortfolioTaxes(Settings.getPercentTaxes(), rootView.findViewById<Switch>(R.id.sw_taxes).isChecked)
            }
        }
    }
}
