/*
 * Builds and holds the PIN-set dialog. show, hide and isShowing act on the dialog that getDialog
 * built last, and do nothing before one exists.
 */
package com.selnevio.app.dialogs

import android.app.Dialog
import android.content.Context
import android.view.View
import com.selnevio.app.R

/**
 * Tells the user that the new PIN is set. PinActivity builds it with getDialog, shows it, and moves
 * on by itself after a pause; OK moves on at once through onDone.
 */
class PinDialog(private val onDone: () -> Unit) {

    var dialog: Dialog? = null

    val isShowing: Boolean
        get() = dialog?.isShowing == true

    /**
     * Each call builds a new Dialog and replaces the stored one; OK only calls onDone, which is
     * left to close it.
     */
    fun getDialog(context: Context, cancelable: Boolean): Dialog =
        Dialog(context).apply {
            setContentView(R.layout.dialog_pin)
            setCancelable(cancelable)
            findViewById<View>(R.id.btn_ok).setOnClickListener { onDone() }
            dialog = this
        }

    fun show() {
        dialog?.show()
    }

    fun hide() {
        dialog?.dismiss()
    }
}
