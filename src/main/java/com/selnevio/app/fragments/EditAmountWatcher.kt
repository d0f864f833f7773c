/*
 * Handles edits to a price entry. The typed text is parsed and stored as the company's custom
 * price through DataCache.setCustomPrice, and total_price_vol is then recomputed as the updated
 * userPrice times the amount in edit_amount. totalPriceTextWatcher is detached from
 * total_price_vol during the write and re-added afterwards, so the recalculated total does not
 * trigger that watcher.
 */
package com.selnevio.app.fragments

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.selnevio.app.R
import com.selnevio.app.activities.portfolio_item.DetailsItemFragment
import com.selnevio.app.cache.DataCache
import com.selnevio.app.extensions.isPriceChanged
import com.selnevio.app.extensions.setSeparateValue
import com.selnevio.app.extensions.userPrice
import com.selnevio.app.extensions.toDoubleValue
import com.selnevio.app.utils.Formatter
import java.math.BigDecimal
import kotlin.text.trim

@SuppressLint("SetTextI18n")
class EditAmountWatcher(private val root: View, private val dialog: DetailsItemFragment) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    @SuppressLint("SetTextI18n")
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val editText = root.findViewById<EditText>(R.id.edit_amount)
        // Returns early while edit_amount is empty, leaving the company and the total untouched.
        if (editText.text.isEmpty()) {
            return
        }

        root.findViewById<EditText>(R.id.total_price_vol).removeTextChangedListener(dialog.totalPriceTextWatcher)
        if (s?.trim().isNullOrEmpty()) {
            root.findViewById<EditText>(R.id.total_price_vol).setText("")
        } else {
            val number = s.toString().toDoubleValue()
            // The amount passes through Float, so "3" becomes 3.0f and reaches BigDecimal as
            // "3.0".
            val count = root.findViewById<EditText>(R.id.edit_amount).text.toString().toDoubleValue().toFloat()
            // dialog.company is replaced before userPrice() is read, so the total uses the company
            // returned here.
            dialog.company = DataCache.setCustomPrice(dialog.company, number)
            root.findViewById<EditText>(R.id.total_price_vol).setText(Formatter.number((dialog.company.userPrice().toString()
                    .toBigDecimal().multiply(BigDecimal(count.toString()))).toDouble(), dialog.company.isPriceChanged()))
            // Unless the text ends with ".", it is digit-grouped back into price_vol_for_one
            // through setSeparateValue.
            if (s?.last().toString() != ".") {
                val separatedValue = Formatter.numberSeparate(s.toString())
                root.findViewById<EditText>(R.id.price_vol_for_one).setSeparateValue(separatedValue, this)
            }
        }
        root.findViewById<EditText>(R.id.total_price_vol).addTextChangedListener(dialog.totalPriceTextWatcher)
    }
}
