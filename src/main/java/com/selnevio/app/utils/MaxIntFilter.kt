/*
 * Previews the text the edit would produce, removes spaces, keeps the part before the first dot
 * and rejects the edit when that part exceeds Int.MAX_VALUE.
 */
package com.selnevio.app.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Refuses an edit that would make the whole part of the number greater than Int.MAX_VALUE.
 */
class MaxIntFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val whole = dest.replaceRange(dstart, dend, source.subSequence(start, end)).toString().replace(" ", "").substringBefore(".")
        // Text that doesn't parse counts as 0, so it passes this filter.
        return if ((whole.toDoubleOrNull() ?: 0.0) > Int.MAX_VALUE) "" else null
    }
}
