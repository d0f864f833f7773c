/*
 * A bottom sheet that collects one text entry and hands it to onSave when the save button is
 * tapped. The layout is inflated in onCreateView and the button is wired in onResume. Every close
 * runs onDismiss, which resets isShow and then calls the caller's onDismiss.
 */
package com.selnevio.app.fragments

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.selnevio.app.R
import com.selnevio.app.data.Asset
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class CreatePortfolioDialog(
    private val activity: Activity? = null,
) : BottomSheetDialogFragment() {
    var isShow = false

    var onDismiss: () -> Unit = {}
    var onSave: (name: String) -> Unit = {}
    var item: Asset? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Callbacks set by the caller are not restored after recreation, so a restored sheet
        // closes itself instead of showing with no-op handlers.
        if (savedInstanceState != null) dismiss()
        return inflater.inflate(R.layout.create_portfolio_dialog, container, false)
    }

    override fun onResume() {
        super.onResume()
        val button = requireView().findViewById<Button>(R.id.button_save)
        // The listener is set again on each resume, and this replaces the previous one, so only
        // one handler is active.
        button.setOnClickListener { _ ->
            val edit_amount = requireView().findViewById<EditText>(R.id.edit_amount)
            // An empty field leaves the sheet open and calls nothing.
            if(edit_amount.text.isEmpty()){
                return@setOnClickListener
            }
            val amount = requireView().findViewById<EditText>(R.id.edit_amount)
            val amountText = amount.text.toString()
            if(amountText.isEmpty()){
                return@setOnClickListener
            }

            // The text is passed untrimmed, so " x" arrives with its leading space.
            onSave(
                amountText
            )
            dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs for both a save and an outside dismissal.
        isShow = false
        onDismiss.invoke()
    }
}
