/*
 * Enumerates asset kinds, with CUSTOM next to the market types.
 */
package com.selnevio.app.data

enum class AssetType {
    STOCK, BOND, ETF, CURRENCY, CUSTOM
}
