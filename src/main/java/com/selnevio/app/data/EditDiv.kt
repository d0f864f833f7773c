/*
 * Immutable data class pairing a stock id and Long timestamp with a note and three flags, two
 * nullable.
 */
package com.selnevio.app.data

data class EditDiv(val stockId: Long, val timestamp: Long, val note: String, val isPaid: Boolean?,
                   val customPayment: Boolean, val showInChart: Boolean?) {
}
