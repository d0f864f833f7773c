/*
 * Holds a required payout amount with optional buy-before and payment dates and currency.
 */
package com.selnevio.app.data

import com.google.gson.annotations.SerializedName

/**
 * Gson reads and writes companyCurrency under the JSON key currency.
 */
data class PayoutBody(var buyBeforeDate: Long?,
                      var paymentDate: Long?,
                      var amount: Double,
                      @SerializedName("currency") var companyCurrency: String?)
