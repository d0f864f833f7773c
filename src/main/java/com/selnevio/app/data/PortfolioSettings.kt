/*
 * Immutable value holding a nullable currency, a nullable fee percent and a fee flag; nothing here
 * ties feePercent to hasFee.
 */
package com.selnevio.app.data

data class PortfolioSettings(val currency: String?, val feePercent: Int?, val hasFee: Boolean)
