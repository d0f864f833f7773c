/*
 * Shows a full-height bottom sheet for editing one note's text and reports the result through
 * callbacks. The caller sets noteText and the lambdas before showing it. On show, the sheet is
 * stretched to the window height and expanded. onResume loads the text, focuses the editor and
 * wires Save, which calls onSave and then closes the sheet, and Cancel, which only closes it.
 * Every close passes through onDismiss, which clears isShow.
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
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class NoteItemDialog(private val activity: Activity? = null) : BottomSheetDialogFragment() {

    /**
     * Copied into the editor on each onResume, so changing it while the sheet is shown has no
     * effect until the next resume.
     */
    var noteText = ""

    var onDismiss: () -> Unit = {}
    var onSave: (text: String) -> Unit = {}
    var onRemove: () -> Unit = {}

    /**
     * Cleared in onDismiss, and never set to true within this class.
     */
    var isShow = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // If the fragment is recreated from saved state, its callbacks are the empty defaults, so
        // it dismisses itself.
        if (savedInstanceState != null) dismiss()
        return inflater.inflate(R.layout.edit_note_item, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.DialogStyle);
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The listener runs once the dialog is shown, when design_bottom_sheet exists in its view
        // tree.
        dialog.setOnShowListener { di ->
            val dialog = di as BottomSheetDialog

            setupFullHeight(dialog)
        }
        return dialog
    }

    private fun setupFullHeight(bottomSheetDialog: BottomSheetDialog) {
        val bottomSheetInternal: FrameLayout? =
            bottomSheetDialog.findViewById(R.id.design_bottom_sheet)
        val behavior: BottomSheetBehavior<*>? = bottomSheetInternal?.let { BottomSheetBehavior.from(it) }
        // Throws if design_bottom_sheet is absent; behavior stays null only if that lookup failed.
        val layoutParams = bottomSheetInternal!!.layoutParams
        val windowHeight = getWindowHeight()
        if (layoutParams != null) {
            layoutParams.height = windowHeight
        }
        // Setting the params again triggers a relayout so the new height takes effect.
        bottomSheetInternal.layoutParams = layoutParams
        behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun getWindowHeight(): Int {
        // Расчет высоты
        val displayMetrics = DisplayMetrics()
        (context as Activity?)!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    override fun onResume() {
        super.onResume()
        // Replaces the editor content with noteText on each resume; setSelection(noteText.length)
        // puts the cursor at the end, e.g. 5 for "hello".
        requireView().findViewById<EditText>(R.id.edit_comment).setText(noteText)
        requireView().findViewById<EditText>(R.id.edit_comment).isFocusableInTouchMode = true
        requireView().findViewById<EditText>(R.id.edit_comment).requestFocus()
        requireView().findViewById<EditText>(R.id.edit_comment).setSelection(noteText.length)

        requireView().findViewById<Button>(R.id.button_save).setOnClickListener {
            val text =    requireView().findViewById<EditText>(R.id.edit_comment).text.toString()
            // onSave runs before dismiss, so the saved text reaches the caller before onDismiss
            // fires.
            onSave(text)

            this.dismiss()
        }

        requireView().findViewById<Button>(R.id.button_cancel).setOnClickListener {
            this.dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        isShow = false
        onDismiss()
    }
}
