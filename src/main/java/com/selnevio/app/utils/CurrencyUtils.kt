/*
 * Offers a fixed list of ISO currency codes, their display symbols and a dialog for choosing one.
 * Each radio button's id is the code's index in currencies, and the optional auto button takes id
 * currencies.size. The OK handler maps the checked id straight back: id 2 gives EUR, and the auto
 * id gives an empty string.
 */
package com.selnevio.app.utils

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.selnevio.app.R
import java.util.Currency

object CurrencyUtils {

    fun getCurrencies(): java.util.ArrayList<String> {
        return currencies
    }

    @get:JvmName("currenciesList") val currencies = arrayListOf("USD",
        "RUB",
        "EUR",
        "GBP",
        "BRL",
        "CAD",
        "AUD",
        "CHF",
        "TRY",
        "JPY",
        "CNY",
        "PLN",
        "KRW",
        "ILS")

    /**
     * Four codes get a fixed symbol. The others use the symbol Currency gives for the default
     * locale.
     */
    fun getSymbol(currency: String): String {
        return when (currency) {
            "RUB" -> "\u20BD"
            "TRY" -> "\u20BA"
            "PLN" -> "z\u0142"
            "CHF" -> "Fr"
            else -> Currency.getInstance(currency).symbol
        }
    }

    /**
     * Shared across calls and refilled by resolveAttribute at the start of each
     * openCurrencyDialog.
     */
    private val typedValue = TypedValue()
    private val backgroundValue = TypedValue()

    fun openCurrencyDialog(context: Context,
                           inflater: LayoutInflater,
                           onCurrency: (value: String) -> Unit,
                           currentCurrency: String? = Settings.getPortfolioCurrency(),
                           isAddAuto: Boolean = true) {

        context.theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true)
        context.theme.resolveAttribute(R.attr.background_for_card, backgroundValue, true)
        val view = inflater.inflate(R.layout.currency_layout, null)
        val title_text_line = view.findViewById<TextView>(R.id.cancel_button)
        val currency_group = view.findViewById<RadioGroup>(R.id.currency_group)
        title_text_line.setTextColor(typedValue.data)
        for (currency in currencies) {
            (inflater.inflate(R.layout.radio_line, null) as RadioButton).apply {
                id = currencies.indexOf(currency)
                text = Currency.getInstance(currency).displayName + ", " + getSymbol(currency)
                setTextColor(typedValue.data)
                // Pre-checks the button whose code matches currentCurrency. A null currentCurrency
                // checks the auto button instead, when it is shown.
                if (currentCurrency == currency) isChecked = true
                currency_group.addView(this)
            }
        }

        if (isAddAuto) {
            (inflater.inflate(R.layout.radio_line, null) as RadioButton).apply {
                id = currencies.size
                text = context.getText(R.string.auto)
                setTextColor(typedValue.data)
                if (currentCurrency == null) isChecked = true
                currency_group.addView(this)
            }

        }

        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        builder.setPositiveButton("OK") { dialog, id ->
            // With no button checked nothing is chosen.
            val currency = if (currencies.size == currency_group.checkedRadioButtonId) "" else currencies.getOrNull(currency_group.checkedRadioButtonId) ?: return@setPositiveButton
            onCurrency(currency)
        }
        val dialog = builder.create()
        dialog.show()
        // The background uses the resource resolved from background_for_card, applied once the
        // dialog window exists.
        dialog.window?.setBackgroundDrawableResource(backgroundValue.resourceId)
    }
}
