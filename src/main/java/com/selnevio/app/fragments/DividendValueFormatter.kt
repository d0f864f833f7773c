/*
 * Chart value formatter that truncates each float toward zero, so 4.9 shows as 4.
 */
package com.selnevio.app.fragments

import com.github.mikephil.charting.formatter.ValueFormatter

class DividendValueFormatter : ValueFormatter() {

    override fun getFormattedValue(value: Float): String {
        return "${value.toInt()}"
    }

}
