/*
 * A bottom sheet of actions for one asset: show its calendar, copy or cut it to another portfolio,
 * remove it, or cancel. Each action calls a callback supplied by the caller and then closes the
 * sheet. Copy and cut open a ChoosePortfolioDialog, and the portfolio chosen there is passed on to
 * onCutCopy together with the asset and the action type. On every resume, button visibility is set
 * from the portfolio list in DataCache and from whether onRemove is set, so the caller must assign
 * onRemove before the sheet resumes.
 */
package com.selnevio.app.fragments

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.Asset
import com.selnevio.app.data.Portfolio
import com.selnevio.app.dialogs.ChoosePortfolioDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class MenuItemDialog(
    activity: Activity? = null,
    asset: Asset? = null
) : BottomSheetDialogFragment() {
    /**
     * Resolved on first use, falling back to the host activity; requireActivity throws if the
     * fragment is not attached at that point.
     */
    val activity: Activity by lazy { activity ?: requireActivity() }
    /**
     * Throws on first read if no asset was passed in, and onResume reads it, so an asset is
     * required.
     */
    val asset: Asset by lazy { asset!! }


    /**
     * Leave this null to hide the remove action; the check is made at the end of onResume.
     */
    var onRemove: (() -> Unit)? = null
    var onDismiss: () -> Unit = {}
    var onCutCopy: (asset: Asset, portfolio: Portfolio, type: Enums.CutCopyType) -> Unit =
        { _, _, _ -> }
    var onCalendarItem: (asset: Asset) -> Unit = {}


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Constructor arguments and callbacks are not restored after recreation, so a restored
        // sheet closes itself.
        if (savedInstanceState != null) dismiss()
        return inflater.inflate(R.layout.menu_item_dialog, container, false)
    }


    override fun onResume() {
        super.onResume()

        val calendar_for_item = requireView().findViewById<Button>(R.id.calendar_for_item)
        calendar_for_item.text = this.getString(R.string.show_calendar_only, asset.data.name)
        // Copy and cut need another regular portfolio as target and a regular current one as source
        val copyBtn = requireView().findViewById<FrameLayout>(R.id.copy)
        // For example, one total and two regular portfolios count as 2, so both buttons show when
        // the current portfolio is regular.
        copyBtn.visibility = if (
            DataCache.allPortfolios.filter { !it.isTotalOrBroker() }.count() > 1 &&
            !DataCache.currentPortfolio.isTotalOrBroker()
        ) View.VISIBLE else View.GONE
        val cutBtn = requireView().findViewById<FrameLayout>(R.id.cut)
        cutBtn.visibility = if (
            DataCache.allPortfolios.filter { !it.isTotalOrBroker() }.count() > 1 &&
            !DataCache.currentPortfolio.isTotalOrBroker()
        ) View.VISIBLE else View.GONE


        requireView().findViewById<FrameLayout>(R.id.copy).setOnClickListener {
            openCutCopyDialog(Enums.CutCopyType.COPY)
        }
        requireView().findViewById<FrameLayout>(R.id.cut).setOnClickListener {
            openCutCopyDialog(Enums.CutCopyType.CUT)
        }
        requireView().findViewById<FrameLayout>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<FrameLayout>(R.id.remove).setOnClickListener {
            onRemove?.invoke()
            dismiss()
        }
        requireView().findViewById<Button>(R.id.calendar_for_item).setOnClickListener {
            onCalendarItem.invoke(asset)
            dismiss()
        }


        val removeBtn = requireView().findViewById<FrameLayout>(R.id.remove)
        // Set after the listeners are wired, so a hidden button still has its handler attached.
        removeBtn.visibility = if(onRemove == null) View.GONE else View.VISIBLE

    }

    /**
     * Maps the cut or copy type to the matching chooser mode; a choice passes the portfolio on to
     * onCutCopy, then closes both the chooser and this sheet.
     */
    private fun openCutCopyDialog(type: Enums.CutCopyType) {
        val dialog = ChoosePortfolioDialog(
            activity,
            when (type) {
                Enums.CutCopyType.COPY -> Enums.ChoosePortfolioType.COPY
                Enums.CutCopyType.CUT -> Enums.ChoosePortfolioType.CUT
            }
        )
        dialog.onChoosePortfolio = {
            onCutCopy.invoke(asset, it, type)
            dialog.dismiss()
            this.dismiss()
        }
        dialog.customDialog.show()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every close path, including after an action has already called its own callback.
        onDismiss.invoke()
    }
}
