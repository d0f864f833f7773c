/*
 * Optional per-asset settings; each field defaults to null.
 */
package com.selnevio.app.data

import java.util.ArrayList

data class AssetSettings(
    val feePercent: Int? = null,
    val currency: String? = null,
    val tags: ArrayList<Tag>? = null
) {
}
