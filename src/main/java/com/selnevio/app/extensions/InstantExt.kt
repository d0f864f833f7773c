/*
 * Gives the instant's month, 1 to 12, in the device's time zone.
 */
package com.selnevio.app.extensions

import org.threeten.bp.Instant
import org.threeten.bp.ZoneId

fun Instant.getMonthIndex() : Int{
    val zdt = this.atZone(ZoneId.systemDefault())
    return zdt.monthValue
}
