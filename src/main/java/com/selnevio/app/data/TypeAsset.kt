/*
 * Groups a count and amount for one AssetType; as a plain class, it gets no data-class equals or
 * copy.
 */
package com.selnevio.app.data

class TypeAsset(
    val type: AssetType,
    val count: Int,
    val amount: Double
)
