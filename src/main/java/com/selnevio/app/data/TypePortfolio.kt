package com.selnevio.app.data

/**
 * Pairs a type string with its list of holdings.
 */
class TypePortfolio(
    val type: String,
    val data: List<Asset>
)
