/*
 * Shows a bottom sheet with two news rows and marks the chosen row with a checkmark. The choice
 * goes back to the host through the `allNews` or `currentNews` callbacks. The host sets
 * `isShowAllNews` before the sheet resumes, so the first checkmark matches. Later clicks only swap
 * the checkmarks and never change that flag. Closing the sheet clears `isShow` and then runs
 * `onDismiss`.
 */
package com.selnevio.app.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.selnevio.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class MenuNewsDialog : BottomSheetDialogFragment() {
    /**
     * Cleared only in `onDismiss`; nothing in this class sets it to true.
     */
    var isShow : Boolean = false
    var isShowAllNews: Boolean = true
    var onDismiss: () -> Unit = {}
    var allNews: () -> Unit = {}
    var currentNews: () -> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.menu_news_dialog, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The two checkmarks are always opposite. True shows `all_check` and hides
        // `portfolio_check`; false does the reverse.
        requireView().findViewById<ImageView>(R.id.portfolio_check).visibility = if (isShowAllNews) View.INVISIBLE else View.VISIBLE
        requireView().findViewById<ImageView>(R.id.all_check).visibility = if (isShowAllNews) View.VISIBLE else View.INVISIBLE

        // These listeners are set in `onResume`, so each resume replaces the previous ones.
        requireView().findViewById<ConstraintLayout>(R.id.current_news).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.portfolio_check).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.all_check).visibility = View.INVISIBLE
            currentNews()
        }

        requireView().findViewById<ConstraintLayout>(R.id.all_news).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.portfolio_check).visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.all_check).visibility = View.VISIBLE
            allNews()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        isShow = false
        onDismiss()
    }
}
