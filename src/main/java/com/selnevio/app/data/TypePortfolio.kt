package com.selnevio.app.data

/**
 * Pairs a type string with its list of portfolio items.
 */
class TypePortfolio(
    val type: String,
    val data: List<PortfolioItem>
)
