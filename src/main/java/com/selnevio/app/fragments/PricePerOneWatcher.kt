/*
 * Recomputes total_price_vol from a per-unit entry by multiplying the watched text by the
 * company's userPrice and formatting the result. totalPriceTextWatcher is detached from
 * total_price_vol meanwhile so that the write does not trigger it. Nothing runs while
 * price_vol_for_one is empty.
 */
package com.selnevio.app.fragments

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.selnevio.app.R
import com.selnevio.app.activities.portfolio_item.DetailsItemFragment
import com.selnevio.app.extensions.isPriceChanged
import com.selnevio.app.extensions.userPrice
import com.selnevio.app.utils.Formatter
import java.math.BigDecimal
import kotlin.text.trim

@SuppressLint("SetTextI18n")
class PricePerOneWatcher(private val root: View, private val dialog: DetailsItemFragment) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    @SuppressLint("SetTextI18n")
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val editText = root.findViewById<EditText>(R.id.price_vol_for_one)
        if (editText.text.isEmpty()) {
            return
        }

        // The company is read once, so the whole calculation uses one snapshot.
        val company = dialog.company

        root.findViewById<EditText>(R.id.total_price_vol).removeTextChangedListener(dialog.totalPriceTextWatcher)

        // isDigitsOnly rejects "2.5", "-1" and text containing spaces, so any of these clears the
        // total instead of computing it.
        if (s?.trim().isNullOrEmpty() || s == null || !TextUtils.isDigitsOnly(s)) {
            root.findViewById<EditText>(R.id.total_price_vol).setText("")
        } else {
            // With s "3" and userPrice 12.5, the product is 37.5, formatted according to
            // isPriceChanged().
            root.findViewById<EditText>(R.id.total_price_vol).setText(Formatter.number((company.userPrice().toString().toBigDecimal()
                    .multiply(BigDecimal(s.toString().trim()))).toDouble(), company.isPriceChanged()))
        }
        root.findViewById<EditText>(R.id.total_price_vol).addTextChangedListener(dialog.totalPriceTextWatcher)

    }
}
