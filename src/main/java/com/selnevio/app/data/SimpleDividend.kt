/*
 * Holds one dividend record: its value, keyed amounts, time, confirmation flags and optional
 * extras.
 */
package com.selnevio.app.data

import com.google.gson.annotations.SerializedName

import org.threeten.bp.Instant

/**
 * Only hasFee and showInChart are var; both dates are Long values, unlike the Instant time field.
 */
data class SimpleDividend(
    val id: Int,
    val value: Double,
    val amounts: Map<String, Double>,
    val time: Instant,
    val timeConfirmed: Boolean,
    val amountConfirmed: Boolean,
    val note: String?,
    val isPaid: Boolean?,
    val isCustom: Boolean?,
    var hasFee: Boolean?,
    @SerializedName("buyBeforeDate")
    val buyBeforeDate: Long?,
    @SerializedName("paymentDate")
    val paymentDate: Long?,
    var showInChart: Boolean?
)
