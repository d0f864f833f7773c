/*
 * Bottom sheet with a cancel area and a scale button. Every way of closing it, by either control
 * or otherwise, ends in the host's `onDismiss` callback.
 */
package com.selnevio.app.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

import com.selnevio.app.R
import com.selnevio.app.data.Asset
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class MenuPortfolioDialog : BottomSheetDialogFragment() {
    var item: Asset? =null
    var onDismiss: () -> Unit = {}
    var onScale: () -> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.menu_portfolio_dialog, container, false)
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<FrameLayout>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        // `onScale` runs before `dismiss()`, so the host sees the scale action before the
        // `onDismiss` callback that the dismissal triggers.
        requireView().findViewById<Button>(R.id.scale_portfolio_btn).setOnClickListener {
            onScale()
            dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss()
    }
}
