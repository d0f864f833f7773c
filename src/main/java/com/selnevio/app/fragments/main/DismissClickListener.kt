/*
 * Closes the given dialog on any click, whichever view was tapped.
 */
package com.selnevio.app.fragments.main

import android.app.Dialog
import android.view.View

class DismissClickListener (private val dialog: Dialog): View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
