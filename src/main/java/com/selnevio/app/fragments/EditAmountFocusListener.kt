/*
 * On each focus change of the amount field, recomputes total_price_vol as userPrice times the
 * entered amount and then logs an analytics event. This only happens when the dialog's
 * isPriceFocus flag was already true and the amount is non-empty.
 */
package com.selnevio.app.fragments

import android.view.View
import android.widget.EditText
import com.selnevio.app.R
import com.selnevio.app.activities.portfolio_item.DetailsItemFragment
import com.selnevio.app.extensions.isPriceChanged
import com.selnevio.app.extensions.toDoubleValue
import com.selnevio.app.extensions.userPrice
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.Formatter
import java.math.BigDecimal

class EditAmountFocusListener(private val root: View,
                              private val dialog: DetailsItemFragment) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (dialog.isPriceFocus) {
            // With userPrice 12.5 and amount "4", the total is 12.5 × 4.0 = 50.0 before
            // formatting.
            if (root.findViewById<EditText>(R.id.edit_amount).text?.isNotEmpty() == true) {
                // The amount goes through Double first, so "3" reaches BigDecimal as "3.0", and a
                // lone "." counts as 0.
                root.findViewById<EditText>(R.id.total_price_vol).setText(Formatter.number((dialog.company.userPrice().toString().toBigDecimal()
                        .multiply(BigDecimal(root.findViewById<EditText>(R.id.edit_amount).text.toString().trim().toDoubleValue().toString()))).toDouble(), dialog.company.isPriceChanged()))
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToPrice)
            }
        }
        // The flag is stored after the check, so it holds the previous focus state, and the
        // recalculation runs on the change that follows a focused state, such as losing focus.
        dialog.isPriceFocus = hasFocus
    }
}
