/*
 * Bottom sheet that takes a broker token and starts the import. Add opens a fresh sync-choice
 * dialog; that dialog calls back with a portfolio type, which goes to the host's callback together
 * with the token read at the click. The host then drives the progress bar and the error snackbar
 * through the public methods, which do nothing once the sheet has no view.
 */
package com.selnevio.app.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import com.selnevio.app.R
import com.selnevio.app.cache.Enums
import com.selnevio.app.dialogs.TinkoffSyncDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar

/**
 * Bottom sheet for a broker token. Add asks how to keep the portfolio (TinkoffSyncDialog), then
 * hands the token and that type to the host; the host shows and hides the progress.
 */
class AddTinkoffDialog(activity: Activity? = null) : BottomSheetDialogFragment() {
    /**
     * Lazy, so requireActivity is reached only at first use, after the fragment is attached, and
     * only when no activity was passed in.
     */
    private val activity: Activity by lazy { activity ?: requireActivity() }

    private var onOpenTutorialTinkoff: () -> Unit = {}
    private var onGetTinkoffPortfolio: (String, Enums.PortfolioType) -> Unit = { _, _ -> }

    fun setOnOpenTutorialTinkoff(action: () -> Unit) { onOpenTutorialTinkoff = action }
    fun setOnGetTinkoffPortfolio(action: (String, Enums.PortfolioType) -> Unit) { onGetTinkoffPortfolio = action }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Closes itself when restored, because its callbacks are lost with the old instance.
        if (savedInstanceState != null) dismiss()
        return inflater.inflate(R.layout.add_tinkoff_dialog, container, false)
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<TextView>(R.id.tutorial_tinkoff).setOnClickListener { onOpenTutorialTinkoff() }
        requireView().findViewById<Button>(R.id.button_add).setOnClickListener {
            // Read as typed, with no trimming.
            val token = requireView().findViewById<EditText>(R.id.edit_token).text.toString()
            val dialog = TinkoffSyncDialog(activity)
            dialog.getTinkoffPortfolio = { onGetTinkoffPortfolio(token, it) }
            dialog.customDialog.show()
        }
    }

    fun showProgressBar() = setProgress(true)

    fun hideProgressBar() = setProgress(false)

    private fun setProgress(isShow: Boolean) {
        val view = view ?: return
        view.findViewById<ProgressBar>(R.id.progress_bar).visibility = if (isShow) View.VISIBLE else View.GONE
        // INVISIBLE keeps the button's space in the layout while the bar shows, where GONE would
        // remove it.
        view.findViewById<Button>(R.id.button_add).visibility = if (isShow) View.INVISIBLE else View.VISIBLE
    }

    fun onErrorSnack(@StringRes stringId: Int) {
        val view = view ?: return
        Snackbar.make(view, stringId, Snackbar.LENGTH_LONG).show()
    }
}
