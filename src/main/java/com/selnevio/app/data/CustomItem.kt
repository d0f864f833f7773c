/*
 * Describes a custom asset with string-keyed prices and payments, plus an optional maturity date
 * and nominal.
 */
package com.selnevio.app.data

data class CustomItem (
    val baseCurrency: String,
    val market: String,
    val matDate: Long?,
    val name: String,

    val nominal: Double?,

    val payments: Map<String, Double>,

    val prices: Map<String, Double>,

    val type: String
)
