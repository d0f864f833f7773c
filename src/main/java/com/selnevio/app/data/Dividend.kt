/*
 * One company's dividend, with amounts keyed by currency code and several optional dates. The date
 * getters choose among those dates, and the displayed date depends on a sort setting. The amount
 * getters read the map and return 0.0 when a key is missing. The property forms at the end call
 * these getters.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import com.selnevio.app.extensions.getCurrency
import com.selnevio.app.utils.Settings
import org.threeten.bp.Instant

data class Dividend(
    val companyId: Int,
    val amounts: Map<String, Double>,
    val _date: Instant,
    val value: Double,
    val timeConfirmed: Boolean,
    val amountConfirmed: Boolean,
    var note: String,
    var isPaid: Boolean?,
    var hasFee: Boolean,
    var isCustom: Boolean,
    val buyBeforeDate: Instant?,
    val _paymentDate: Instant?,
    val matDate: Instant?,
    var showInChart: Boolean?,
) {
    fun getPaymentDate(): Instant {
        // The payment date falls back to _date when no separate payment date was given.
        return _paymentDate ?: _date
    }

    fun getDate(): Instant {
        // When sorting is not by payment date, a present buyBeforeDate wins. Sorting by payment
        // date, or a null buyBeforeDate, gives the payment date instead.
        if (!Settings.isSortByPaymentDate()) {
            buyBeforeDate?.let {
                return it
            }
        }

        return getPaymentDate()
    }

    fun getDateForUpdate(): Instant {
        // Unlike getDate, this getter prefers buyBeforeDate whatever the sort setting.
        return buyBeforeDate ?: getDate()
    }

    fun getProfileAmount(): Double {
        return amounts[Settings.getUserCurrency()] ?: 0.0
    }

    fun getCompanyAmount(): Double {
        // The currency is null when the company is not cached, and then the amount is 0.0.
        val companyCurrency = DataCache.getCompanyById(companyId)?.getCurrency()
        return companyCurrency?.let { amounts[it] } ?: 0.0
    }

    fun getCompanyAmount(currency: String): Double {
        return amounts[currency] ?: 0.0
    }

    // Property forms of the getters above, as callers read them.
    val paymentDate: Instant @JvmName("paymentDateValue") get() = getPaymentDate()
    val date: Instant @JvmName("dateValue") get() = getDate()
    val dateForUpdate: Instant @JvmName("dateForUpdateValue") get() = getDateForUpdate()
    val profileAmount: Double @JvmName("profileAmountValue") get() = getProfileAmount()
    val companyAmount: Double @JvmName("companyAmountValue") get() = getCompanyAmount()
}
