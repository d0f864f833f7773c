package com.selnevio.app.extensions

import android.text.TextWatcher
import android.widget.EditText

fun EditText.setSeparateValue(number: String, watcher: TextWatcher){
        // This maps the cursor into number by subtracting the length change. For example, a cursor
        // at 5 with 7 chars becoming 6 gives 4.
        val pos = this.selectionStart - (this.text.length - number.length)

        //if the character before the cursor is a separator, leave the text unchanged
    if (number.elementAt(if (pos > 0) pos-1 else 0).toString() == " ") return
        // The watcher is detached so that setText does not retrigger it.
        this.removeTextChangedListener(watcher)
        this.setText(number)
        this.setSelection(pos)
        this.addTextChangedListener(watcher)
}
