/*
 * Builds the text the edit would produce, strips the spaces, splits it at the dots and checks the
 * length of each part. Returning null keeps the edit and an empty string drops it.
 */
package com.selnevio.app.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Refuses an edit that would leave more than maxBefore digits before the dot or more than
 * maxAfter after it; with maxAfter 0 no dot is let in. Spaces (group separators) are not counted.
 */
class MaxNumbersDotFilter(private val maxBefore: Int = 16, private val maxAfter: Int = 2) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val parts = dest.replaceRange(dstart, dend, source.subSequence(start, end)).toString().replace(" ", "").split(".")
        // With the defaults, "1234.56" fits and "1.234" does not. A second dot makes three parts
        // and is always refused.
        val fits = parts[0].length <= maxBefore &&
                (parts.size == 1 || parts.size == 2 && maxAfter > 0 && parts[1].length <= maxAfter)
        return if (fits) null else ""
    }
}
