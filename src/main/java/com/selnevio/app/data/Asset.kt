/*
 * Holds one portfolio position read by Gson, with the JSON keys asset and amount mapped to
 * companyId and count. The linked Company supplies the isin.
 */
package com.selnevio.app.data

import com.google.gson.annotations.SerializedName
import java.util.ArrayList
import org.threeten.bp.Instant

data class Asset(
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
    var settings: Settings? = null,
) {
    fun getTimeForSort(): Instant? {
        // This is the earliest transaction time, or null when transactionData is null or empty.
        return transactionData?.minByOrNull { it.time }?.time
    }

    val isin: String?
        get() = data.isin
}
