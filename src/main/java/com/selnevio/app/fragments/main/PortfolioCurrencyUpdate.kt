/*
 * Sends the chosen portfolio currency to the server, then updates the currency label from
 * Settings.
 */
package com.selnevio.app.fragments.main

import android.widget.TextView
import com.selnevio.app.R
import com.selnevio.app.cache.Web
import com.selnevio.app.utils.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PortfolioCurrencyUpdate (private val fragment: SettingsFragment, private val currency: String) {
    suspend fun invoke(scope: CoroutineScope) {
        Web.updatePortfolioCurrency(currency)
        // The label is set on the main thread, and it shows the auto string when Settings holds no
        // currency.
        scope.launch(Dispatchers.Main) {
            fragment.viewLayout.findViewById<TextView>(R.id.tv_currency).text = Settings.getPortfolioCurrency() ?: fragment.getString(R.string.auto)
        }
    }
}
