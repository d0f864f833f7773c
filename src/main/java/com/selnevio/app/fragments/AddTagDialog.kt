/*
 * Bottom sheet that edits one tag name; the host sets the current name and the three callbacks
 * before showing it. onResume fills the field, hides delete for a new tag, labels save as add or
 * change, and wires the buttons. Save, delete and cancel each close the sheet, but save does so
 * only when the trimmed text is not blank.
 */
package com.selnevio.app.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.selnevio.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet that names an asset's tag. An empty tag name means a new tag (onAdd); otherwise the
 * tag is renamed (onSave) or removed (onRemove).
 */
class AddTagDialog(private val activity: Activity? = null) : BottomSheetDialogFragment() {

    private var tagName = ""
    private var onAdd: (String) -> Unit = {}
    private var onSave: (String) -> Unit = {}
    private var onRemove: () -> Unit = {}

    fun setTagName(name: String) { tagName = name }
    fun setOnAdd(onAdd: (String) -> Unit) { this.onAdd = onAdd }
    fun setOnSave(onSave: (String) -> Unit) { this.onSave = onSave }
    fun setOnRemove(onRemove: () -> Unit) { this.onRemove = onRemove }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Restored without its fields, which only the host sets, so it closes at once.
        if (savedInstanceState != null) dismiss()
        return inflater.inflate(R.layout.add_tag_dialog, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so text typed before the sheet was paused is replaced by tagName.
        requireView().findViewById<EditText>(R.id.edit_tag).setText(tagName)
        requireView().findViewById<Button>(R.id.button_delete).visibility =
            if (tagName.isEmpty()) View.GONE else View.VISIBLE
        requireView().findViewById<Button>(R.id.button_save).text =
            getString(if (tagName.isEmpty()) R.string.add_item else R.string.change)

        // A blank name is not saved.
        requireView().findViewById<Button>(R.id.button_save).setOnClickListener {
            val name = requireView().findViewById<EditText>(R.id.edit_tag).text.toString().trim()
            if (name.isEmpty()) return@setOnClickListener
            // Example: with tagName "" and the field holding "  Bonds ", onAdd gets "Bonds"; with
            // tagName "Bonds", onSave gets the trimmed text instead.
            if (tagName.isEmpty()) onAdd(name) else onSave(name)
            dismiss()
        }
        requireView().findViewById<Button>(R.id.button_delete).setOnClickListener {
            onRemove()
            dismiss()
        }
        requireView().findViewById<Button>(R.id.button_cancel).setOnClickListener {
            dismiss()
        }
    }
}
