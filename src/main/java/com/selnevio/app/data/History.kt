/*
 * Transaction record with side, count, price and time, plus optional per-currency price and fee
 * maps; the helpers below read those maps.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.Enums
import org.threeten.bp.Instant

data class History(val id: Int?, val count: Float, val currency: String,
                   val price: Double, val side: Enums.TransactionType, val time: Instant, val prices: MutableMap<String, Double>?, var fee: Double? = 0.0, var company: Company? = null,
                   val fees: MutableMap<String, Double>?, val type: HistoryType? = null, var reaction: HistoryReaction? = null, var note: String? = null) {

}

/**
 * A null map and a missing currency key both give 0.0.
 */
fun History.price(currency: String): Double{
    return this.prices?.get(currency)?: 0.0
}

/**
 * JvmName is needed because the extension above compiles to the same static signature.
 */
@JvmName("priceOf")
fun price(history: History, currency: String) = history.price(currency)
/**
 * Same lookup on fees; the scalar fee field is not consulted.
 */
fun History.fee(currency: String): Double{
    return this.fees?.get(currency)?: 0.0
}
