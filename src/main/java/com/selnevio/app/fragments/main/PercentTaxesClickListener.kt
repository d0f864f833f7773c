/*
 * Applies the tax percent chosen in a picker dialog. The shared count, filled by
 * PickerValueChangeListener, is shown in the settings label, saved to Settings and sent to the
 * server before the dialog closes.
 */
package com.selnevio.app.fragments.main

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.selnevio.app.R
import com.selnevio.app.cache.Web
import com.selnevio.app.utils.Settings
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PercentTaxesClickListener (private val fragment: SettingsFragment, private val count: Ref.IntRef,
                                 private val dialog: Dialog): View.OnClickListener {
    override fun onClick(v: View) {
        // The fragment's view must exist here; a count of 13 shows as "13%".
        fragment.view!!.findViewById<TextView>(R.id.tv_texas).text = count.element.toString() + "%"
        Settings.percentTaxes = count.element
        // A fresh Job per click, so dismissing the dialog does not cancel the upload.
        CoroutineScope(Job() + fragment.coroutineHandler).launch {
            Web.updatePortfolioTaxes(count.element, Settings.isTaxes())
        }
        dialog.dismiss()
    }
}
