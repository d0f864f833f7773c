/*
 * Data class with optional sum, currency and market, asset-type and sector lists; only
 * includeZeroDivs must be given.
 */
package com.selnevio.app.data

data class LuckyBody(val sum: Double?, val currency: String? = null, val marketTypes: List<String>? = null, val stockTypes: List<AssetType>? = null, val sectors: List<Int>? = null, val includeZeroDivs: Boolean) {

}
