/*
 * Data class pairing an Int stock id with a Double value and a currency string.
 */
package com.selnevio.app.data

data class EditPrice(val stockId: Int, val value: Double, val currency: String) {
}
