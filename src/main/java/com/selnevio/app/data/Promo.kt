/*
 * Holds a promo code with its url, type and a Double validUntil.
 */
package com.selnevio.app.data

data class Promo(
    val code: String,
    val url: String,
    val validUntil: Double,
    val type: String
)
