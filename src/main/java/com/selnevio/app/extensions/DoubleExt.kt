/*
 * Gives a Double its formatting widths: its string length with a floor of 16, and 2, 5 or 6
 * decimal places by magnitude.
 */
package com.selnevio.app.extensions

fun Double.getCountNumbersBeforeDot() : Int{
    var size = 16
    if (this.toString().length > 16)
        size = this.toString().length
    return size
}

fun Double.getNumbersAfterDot() : Int{
    var size = 2
    // For example, 0.5 gives 5 and 3.0 gives 2.
    if (this < 1 && this > 0.00009)
        size = 5
    else if (this < 0.00009)
        size = 6
    return size
}

val Double.countNumbersBeforeDot: Int @JvmName("countNumbersBeforeDotValue") get() = getCountNumbersBeforeDot()

val Double.numbersAfterDot: Int @JvmName("numbersAfterDotValue") get() = getNumbersAfterDot()
