/*
 * Extension that sets a TextView's text only when the receiver is non-null.
 */
package com.selnevio.app.extensions

import android.widget.TextView

fun TextView?.setSafetyText(text: CharSequence) {
    this?.setText(text)
}
