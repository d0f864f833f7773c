/*
 * String helpers for parsing numeric input, copying text to the clipboard and striking through
 * part of a text.
 */
package com.selnevio.app.extensions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.widget.Toast

/**
 * Spaces are removed before parsing, so grouped input like "1 250.5" reads as 1250.5. Empty or
 * unparsable text gives 0.0.
 */
fun String.toDoubleValue() : Double{
    var result = 0.0
    try {
        if (this.isNotEmpty())
            result = this.trim().replace(" ", "").toDouble()
    }catch (e: Exception){}
    return result
}

/**
 * Empty text gives null, but text that fails to parse keeps the initial 0.
 */
fun String.toIntValue() : Int?{
    var result: Int? = 0
    try {
        result = if (this.isEmpty()) null else this.toInt()
    }catch (e: Exception){}
    return result
}

/**
 * Copies this text as plain clip data, then shows textMessage as a short toast.
 */
fun String.copyToBuffer(context: Context, textMessage : String){
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("text", this)
    clipboard.setPrimaryClip(clip)
    Toast.makeText(context, textMessage, Toast.LENGTH_SHORT).show()
}

fun String.spanText(text: String) : SpannableString {
    var spanString = SpannableString(this)
    // The strike covers the first occurrence of text; a text that does not occur throws.
    spanString.setSpan(StrikethroughSpan(), this.indexOf(text), this.indexOf(text) + text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return spanString
}

@JvmName("spanTextOf")
fun spanText(text: String, strike: String) = text.spanText(strike)
