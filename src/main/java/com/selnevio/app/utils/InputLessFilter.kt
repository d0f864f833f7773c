/*
 * Rebuilds the text the field would hold after the edit, drops the spaces, and accepts or rejects
 * the whole edit against max. Returning null keeps the edit, and an empty string drops it.
 */
package com.selnevio.app.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets an edit through only while the whole text, read as a number, stays less than max (an empty
 * text passes). Callers make their own subclass.
 */
abstract class InputLessFilter(private val max: Double = Int.MAX_VALUE.toDouble()) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val text = dest.replaceRange(dstart, dend, source.subSequence(start, end)).toString().replace(" ", "")
        // Text that doesn't parse counts as max and is refused. With max 100, "99" passes, while
        // "100" and "1a" are rejected.
        return if (text.isEmpty() || (text.toDoubleOrNull() ?: max) < max) null else ""
    }
}
