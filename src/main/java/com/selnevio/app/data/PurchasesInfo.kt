/*
 * Wraps a list of PurchaseInfo entries, compared by value.
 */
package com.selnevio.app.data

data class PurchasesInfo(
    val items: ArrayList<PurchaseInfo>
)
