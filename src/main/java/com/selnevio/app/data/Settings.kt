/*
 * Holds the currency, fee percent, fee and total flags, and optional tags.
 */
package com.selnevio.app.data

import java.util.ArrayList

data class Settings(
    val currency: String?,
    val feePercent: Int?,
    val hasFee: Boolean,
    val showInTotal: Boolean?,
    val tags: ArrayList<Tag>? = null

)
