/*
 * Wraps a list of payout entries as one object under the dividends field.
 */
package com.selnevio.app.data

data class CustomPayBody(val dividends: List<PayoutBody>)
