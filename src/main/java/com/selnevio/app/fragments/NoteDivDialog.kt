/*
 * Shows a bottom sheet that edits the note of one Dividend and saves it through
 * Web.setDivInfoToDividend, passing the since and to bounds with it. The caller sets dividend and
 * the callbacks before the sheet is shown. Once the dialog is shown, the sheet is stretched to the
 * window height and expanded. onResume fills the text field and wires the buttons. A save writes
 * the text into the dividend, sends it on Web.handler's scope, then runs onSave and dismisses on
 * the main thread.
 */
package com.selnevio.app.fragments

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout

import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Dividend
import com.selnevio.app.utils.Settings
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Bottom sheet for editing one dividend's note. since and to are passed through to
 * Web.setDivInfoToDividend when saving.
 */
class NoteDivDialog(private val activity: Activity? = null, val since: Long = 0, val to: Long = 0) : BottomSheetDialogFragment() {

    /**
     * Must be assigned before onResume runs, or reading it throws
     * UninitializedPropertyAccessException. Saving changes its note in place, so the caller's
     * object sees the new text.
     */
    lateinit var dividend: Dividend
    /**
     * Reset to false in onDismiss.
     */
    var isShow = false
    var onDismiss = {}
    var onSave = {}
    var onRemove = {}
    var portfolioName: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A sheet recreated from saved state closes itself instead of showing, because dividend
        // and the callbacks are not restored.
        if (savedInstanceState != null) dismiss()
        return inflater.inflate(R.layout.edit_note_item, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.DialogStyle)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottom = super.onCreateDialog(savedInstanceState)
        // The sheet's container view exists only once the dialog is shown, so the sizing runs in
        // the show listener.
        bottom.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            setupFullHeight(bottomSheetDialog)
        }
        return bottom
    }

    private fun setupFullHeight(bottomSheetDialog: BottomSheetDialog) {
        val parent = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout?
        val behavior = parent?.let { BottomSheetBehavior.from(it) }

        // Throws if the material container view is missing from the dialog.
        val bottomSheetView = parent ?: throw NullPointerException()
        val layoutParams = bottomSheetView.layoutParams
        val windowHeight = getWindowHeight()
        if (layoutParams != null) {
            // For example, on a 2340-pixel-tall display the sheet is set to 2340 pixels, so it
            // fills the window.
            layoutParams.height = windowHeight
        }
        bottomSheetView.layoutParams = layoutParams

        if (behavior != null) {
            // Expanding makes the full-height sheet open completely at once instead of peeking.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun getWindowHeight(): Int {
        val displaymetrics = DisplayMetrics()
        // Requires the fragment's context to be an Activity, because the display size is read from
        // its windowManager.
        val activity = context as Activity? ?: throw NullPointerException()
        val manager = activity.windowManager
        manager.defaultDisplay.getMetrics(displaymetrics)
        return displaymetrics.heightPixels
    }

    override fun onResume() {
        super.onResume()

        requireView().findViewById<EditText>(R.id.edit_comment).setText(dividend.note)
        requireView().findViewById<EditText>(R.id.edit_comment).isFocusableInTouchMode = true;
        requireView().findViewById<EditText>(R.id.edit_comment).requestFocus()
        // Puts the cursor at the end of the existing note. For example, "abc" gives selection 3,
        // and a null note gives 0.
        requireView().findViewById<EditText>(R.id.edit_comment).setSelection(dividend.note?.length ?: 0);

        requireView().findViewById<Button>(R.id.button_save).setOnClickListener {
            val text = requireView().findViewById<EditText>(R.id.edit_comment).text.toString()
            // Looks up the id of the portfolio at index Settings.choosePortfolio. A missing
            // profile, portfolio or id throws here, before the note is changed.
            val pId = DataCache.profile?.portfolios?.get(Settings.choosePortfolio)?.id!!
            dividend.note = text
            CoroutineScope(Job() + Web.handler).launch {
                Web.setDivInfoToDividend(pId, dividend, since, to)
                // The callbacks and dismiss touch the UI, so they run on the main thread after the
                // request returns.
                launch(Dispatchers.Main) {
                    onSave.invoke()
                    dismiss()
                }
            }
        }
        requireView().findViewById<Button>(R.id.button_delete).setOnClickListener {
            dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        isShow = false
        // Runs for every way the sheet closes: save, delete button or outside dismissal.
        onDismiss.invoke()
    }
}
