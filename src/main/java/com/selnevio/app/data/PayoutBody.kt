package com.selnevio.app.data

/**
 * Only amount is required; both dates and currency may be null.
 */
data class PayoutBody(var buyBeforeDate: Long?,
                      var paymentDate: Long?,
                      var amount: Double,
                      var currency: String?)
