/*
 * Shows the portfolio history from DataCache as a list in a bottom sheet that opens expanded to
 * the full display height. Android calls onCreate, then onCreateDialog, then onCreateView and
 * onViewCreated. onCreateDialog adds a show listener that does the sizing. onViewCreated fills the
 * list and wires the cancel button. Every dismissal runs the caller's onDismiss callback.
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
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.adapters.HistoryPortfolioAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.PortfolioItem
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class HistoryPortfolioDialog(private val activity: Activity? = null) : BottomSheetDialogFragment() {
    lateinit var assets : ArrayList<PortfolioItem>
    var total = 0.0
    var viewLayout: View? = null
    var assetAdapter = HistoryPortfolioAdapter()
    var addPortfolio: (ArrayList<PortfolioItem>) -> Unit = {}
    var onDismiss: () -> Unit = {}

    var updateAssets = ArrayList<PortfolioItem>()

    var name = ""
    var scaleFloat = 1.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect if called before onCreateDialog, which is why it runs here in
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.DialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.portfolio_history_dialog, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The sizing waits for the show listener because the sheet's design_bottom_sheet container
        // is looked up on the shown dialog.
        dialog.setOnShowListener { di ->
            val bottomSheetDialog = di as BottomSheetDialog
            setupFullHeight(bottomSheetDialog)
        }
        return dialog
    }

    private fun setupFullHeight(bottomSheetDialog: BottomSheetDialog) {
        val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        // If the container is not found, this throws a NullPointerException.
        val behavior = BottomSheetBehavior.from(bottomSheet!!)
        val layoutParams = bottomSheet.layoutParams
        val windowHeight = getWindowHeight()
        if (layoutParams != null) {
            // The sheet is set to the full display height, so a display 1920 pixels tall gives a
            // sheet 1920 pixels tall. Together with STATE_EXPANDED, this opens the sheet fully
            // instead of at its peek height.
            layoutParams.height = windowHeight
        }
        // Assigning layoutParams back to the view makes it lay out again with the new height.
        bottomSheet.layoutParams = layoutParams
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun getWindowHeight(): Int {
        val displayMetrics = DisplayMetrics()
        // This reads the fragment's context, not the constructor's activity. It throws if that
        // context is null or is not an Activity.
        val activity = context as Activity?
        val windowManager = activity!!.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation from saved state, the caller-set callbacks are back to their empty
        // defaults, so the dialog closes instead of showing.
        if (savedInstanceState != null) return dismiss()

        viewLayout = view

        requireView().findViewById<RecyclerView>(R.id.recycler_portfolio).layoutManager = LinearLayoutManager(SelneVioApp.getInstance())
        requireView().findViewById<RecyclerView>(R.id.recycler_portfolio).adapter = assetAdapter
        // The list is filled once with the cache's contents at this moment.
        assetAdapter.setData(DataCache.getPortfolioHistory())

        requireView().findViewById<Button>(R.id.button_cancel).setOnClickListener {
                dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The caller's callback runs before the framework's own dismiss handling.
        onDismiss.invoke()
        super.onDismiss(dialog)
    }
}
