/*
 * Models one holding read with Gson: the JSON keys "asset" and "amount" fill companyId and count,
 * and getTimeForSort lets callers order holdings by their earliest transaction.
 */
package com.selnevio.app.data

import com.google.gson.annotations.SerializedName

data class PortfolioItem(
    @SerializedName("asset")
    val companyId: Int,
    @SerializedName("amount")
    var count: Float,
    var data: Company,
    var hasFee: Boolean?,
    var history: Map<Long, Float>?,
    var note: String?,
    var portfolioPercent: Int?,
    var transactionData: ArrayList<History>?,
    var settings: Settings? = null
) {
    // Time of the earliest transaction, or null when there are none
    fun getTimeForSort(): org.threeten.bp.Instant? {
        return transactionData?.minByOrNull { it.time }?.time
    }
}
