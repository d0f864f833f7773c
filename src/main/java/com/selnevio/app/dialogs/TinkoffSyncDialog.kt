/*
 * Asks which portfolio type a Tinkoff sync should fill: the confirm text reads the sync radio
 * button at click time, passes BROKER if it is checked and COMMON otherwise to the callback the
 * caller set, then closes.
 */
package com.selnevio.app.dialogs

import android.app.Activity
import android.view.View
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import com.selnevio.app.R
import com.selnevio.app.cache.Enums

class TinkoffSyncDialog(activity: Activity) : CustomDialog(activity) {
    /**
     * Does nothing until the caller assigns it; it runs before dismiss().
     */
    var getTinkoffPortfolio: (Enums.PortfolioType) -> Unit = {}

    override fun bindViews(v: View) {
        v.findViewById<ImageButton>(R.id.close).setOnClickListener{
            dismiss()
        }

        v.findViewById<TextView>(R.id.textView21).setOnClickListener{
            getTinkoffPortfolio(if (v.findViewById<RadioButton>(R.id.sync).isChecked) Enums.PortfolioType.BROKER else Enums.PortfolioType.COMMON)
            dismiss()
        }

        v.findViewById<TextView>(R.id.textView22).setOnClickListener{
            dismiss()
        }
    }

    override var layout: Int
        get() = R.layout.tinkoff_sync_dialog
        set(value) {}
}
