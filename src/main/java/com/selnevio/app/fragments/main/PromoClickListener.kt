/*
 * On tap, shows the promo dialog. When the dialog reports an activated promo, that value is saved
 * to settings and the premium screen is opened.
 */
package com.selnevio.app.fragments.main

import android.content.Intent
import android.util.Log
import android.view.View
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.dialogs.PromoDialog
import com.selnevio.app.utils.Settings

class PromoClickListener(private val fragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        Log.d(DataCache.TAP_TAG, "btn_promo ${fragment.activity?.componentName?.shortClassName}")
        // The cast requires the fragment to be hosted by MainActivity; any other host throws
        // ClassCastException.
        val dialog = PromoDialog(fragment.activity as MainActivity)
        dialog.customDialog.show()
        // The callback receives the activated promo, stores it, then opens the premium screen with
        // no "from" extra.
        dialog.promoActivated = {
            Settings.setPromo(it)
            val i = Intent(fragment.activity, PremiumActivity::class.java)
            fragment.startActivity(i)
        }
    }
}
