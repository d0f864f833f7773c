/*
 * Logout confirmation dialog: ok runs the assigned logOut callback, and cancel only dismisses.
 */
package com.selnevio.app.dialogs

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.selnevio.app.R

class LogoutDialog(activity: Activity) : CustomDialog(activity) {
    override fun getLayout(): Int = R.layout.logout_dialog
    override fun setLayout(value: Int) { }

    /**
     * Defaults to a no-op, so ok does nothing until a caller assigns this.
     */
    var logOut: () -> Unit = { }
    private var brokerRating = 0f

    override fun bindViews(v: View) {
        v.findViewById<TextView>(R.id.ok).setOnClickListener {
            // The dialog is not dismissed here, so closing it is left to logOut.
            logOut()
        }

        v.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
    }
}
