/*
 * Keeps the amount field in step with a typed total. Each change to the watched text is divided by
 * the company's userPrice, and the whole-number quotient goes into edit_amount. The text itself,
 * digit-grouped, is written to total_price_vol. The dialog's amountTextWatcher is detached around
 * that write so that setting edit_amount does not fire it in turn.
 */
package com.selnevio.app.fragments

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.selnevio.app.R
import com.selnevio.app.activities.portfolio_item.DetailsItemFragment
import com.selnevio.app.extensions.setSeparateValue
import com.selnevio.app.extensions.toDoubleValue
import com.selnevio.app.extensions.userPrice
import com.selnevio.app.utils.Formatter
import kotlin.text.last

@SuppressLint("SetTextI18n")
class AmountFromPriceWatcher(private val root: View, private val dialog: DetailsItemFragment) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    @SuppressLint("SetTextI18n")
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val editText = root.findViewById<EditText>(R.id.price_vol_for_one)
        // Nothing happens while price_vol_for_one is empty, whatever s holds.
        if (editText.text.isEmpty()) {
            return
        }

        root.findViewById<EditText>(R.id.edit_amount).removeTextChangedListener(dialog.amountTextWatcher)
        if (s.isNullOrEmpty()) {
            root.findViewById<EditText>(R.id.edit_amount).setText("")
        } else {
            // Any exception from parsing, dividing or formatting is swallowed, and the listener is
            // still re-added below.
            try {
                // toInt truncates, so s "250" with userPrice 100 gives 2.5 and edit_amount shows
                // "2".
                root.findViewById<EditText>(R.id.edit_amount).setText(
                        ((s.toString().toDoubleValue() / dialog.company.userPrice()).toInt()).toString())
                // A value ending in ".", such as "12.", is left unformatted.
                if (s?.last().toString() != ".") {
                    val separatedValue = Formatter.numberSeparate(s.toString())
                    root.findViewById<EditText>(R.id.total_price_vol).setSeparateValue(separatedValue, this)
                }
            } catch (e: Exception) {
            }
        }
        root.findViewById<EditText>(R.id.edit_amount).addTextChangedListener(dialog.amountTextWatcher)
    }
}
