/*
 * Pairs a list of assets with a mode string.
 */
package com.selnevio.app.data

data class Recommendation(val stocks: ArrayList<Asset>, val mode: String)
