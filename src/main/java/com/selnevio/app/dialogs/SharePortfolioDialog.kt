/*
 * Binds a dialog in which the close button dismisses it, the share button runs the portfolio share
 * action and then dismisses, and the checkbox writes the inverse of its state to Settings.
 */
package com.selnevio.app.dialogs

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import com.selnevio.app.R
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions

class SharePortfolioDialog(activity: Activity) : CustomDialog(activity) {
    override fun bindViews(v: View) {
        v.findViewById<ImageButton>(R.id.close).setOnClickListener { this.dismiss() }

        v.findViewById<Button>(R.id.btn_share).setOnClickListener {
            ShareActions.sharePortfolio(activity)
            dismiss()
        }

        // Checking the box sets Settings.showShareDialog to false, and unchecking sets it back to
        // true; the dialog stays open either way.
        v.findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener { _, isChecked -> Settings.showShareDialog = !isChecked }

    }

    // The layout of this dialog is fixed; assignments are ignored.
    override var layout: Int
        get() = R.layout.share_portfolio_dialog
        set(value) {}
}
