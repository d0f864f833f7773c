/*
 * A bottom sheet with a single report action: tapping it runs onReportMessage and closes the
 * sheet. Any close, whether from that tap or otherwise, runs onDismiss. Both callbacks default to
 * no-ops, so the caller assigns them before showing the sheet.
 */
package com.selnevio.app.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.selnevio.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class MenuMessageDialog(
) : BottomSheetDialogFragment() {

    var onReportMessage: () -> Unit = {}
    var onDismiss: () -> Unit = {}


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // There is no restored-state check here, so a recreated sheet stays open with its default
        // no-op callbacks.
        return inflater.inflate(R.layout.menu_message_dialog, container, false)
    }


    override fun onResume() {
        super.onResume()


        requireView().findViewById<FrameLayout>(R.id.report).setOnClickListener {
            // The report callback runs before dismiss, so the callback runs first, followed by
            // onDismiss.
            onReportMessage()
            dismiss()
        }
    }


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss.invoke()
    }
}
