/*
 * Holds one sector's numeric id, display name and initial flag.
 */
package com.selnevio.app.data

data class SectorData(
    val id: Int,
    val name: String,
    val initial: Boolean
)
