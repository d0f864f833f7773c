/*
 * Plain holder with a required stock id and amount; price, currency, flag, buy date and note may
 * be null.
 */
package com.selnevio.app.data

class Item(val stockId: Int, val price: Double?, val amount: Float, val currency: String?, val shouldIncrement: Boolean?, val buyDate: Long?, val note: String?) {
}
