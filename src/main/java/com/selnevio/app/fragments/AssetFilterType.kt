/*
 * Enumerates six asset filter values; valueOf is case-sensitive, so All must be matched with its
 * mixed casing.
 */
package com.selnevio.app.fragments

enum class AssetFilterType {
    STOCK,
    BOND,
    ETF,
    CURRENCY,
    CUSTOM,
    All,
}
