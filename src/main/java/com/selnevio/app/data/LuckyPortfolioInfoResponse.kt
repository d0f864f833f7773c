/*
 * Carries amount bounds, a currency, a default amount, and both full and preselected lists of
 * markets, stock types and sectors for a lucky portfolio.
 */
package com.selnevio.app.data

/**
 * The default lists are separate lists from the full option lists.
 */
data class LuckyPortfolioInfoResponse(val minAmount: Int, val maxAmount: Int, val currency: String,
                                      val defaultAmount: Int, val markets: java.util.ArrayList<String>,
                                      val defaultMarkets: java.util.ArrayList<String>,
                                      val stockTypes: java.util.ArrayList<AssetType>,
                                      val defaultStockTypes: java.util.ArrayList<AssetType>,
                                      val sectors: java.util.ArrayList<SectorData>)
