/*
 * Shows the cashback dialog from the settings screen and, once the dialog calls its goTo callback,
 * opens a fixed web page with ACTION_VIEW.
 */
package com.selnevio.app.fragments.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import com.selnevio.app.cache.DataCache
import com.selnevio.app.dialogs.CashbackDialog

class CashbackClickListener(private val fragment: SettingsFragment): View.OnClickListener {
    override fun onClick(v: View) {
        // The fragment must be attached here, because a null activity fails the cast to Activity.
        val customAlertCashback = CashbackDialog(fragment.activity as Activity)
        Log.d(DataCache.TAP_TAG, "btn_percent_cashback ${fragment.activity?.componentName?.shortClassName}")
        customAlertCashback.getCustomDialog().show()
        // The callback is set after show(), so the link only opens if CashbackDialog calls goTo
        // later.
        customAlertCashback.goTo = {
            fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://ndflka.ru/user/signup?invite=INVITE_CODE")))
        }
    }
}
