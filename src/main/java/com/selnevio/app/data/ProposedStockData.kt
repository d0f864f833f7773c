/*
 * Wraps one stock name, and equality is by reference, not value.
 */
package com.selnevio.app.data

class ProposedStockData(val stockName: String)
