/*
 * Shows a caller-supplied asset list in a full-height bottom sheet and lets the user scale every
 * count with a slider before adding the list as a portfolio. The caller sets assets, name, share
 * and the two callbacks before the sheet is shown, because assets is lateinit and is read when the
 * view is created. Slider moves rebuild updateAssets as rounded, scaled copies of assets. The add
 * button passes either the scaled copies or the original list to addPortfolio. Dismissal runs
 * onDismiss first.
 */
package com.selnevio.app.fragments

import android.annotation.SuppressLint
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
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.adapters.AssetAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.Asset
import com.selnevio.app.data.AssetType
import com.selnevio.app.extensions.currentPrice
import com.selnevio.app.extensions.setSafetyText
import com.selnevio.app.extensions.toDoubleValue
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlin.math.roundToInt

class AddPortfolioFromUrlDialog(private val activity: Activity? = null) : BottomSheetDialogFragment() {
    var viewLayout: View? = null
    lateinit var assetAdapter: AssetAdapter
    lateinit var assets: ArrayList<Asset>
    var total: Double = 0.0
    var updateAssets = ArrayList<Asset>()
    var name = ""
    var scaleFloat: Double = 1.0
    var share = true
    var isShow = false

    var addPortfolio: (String, ArrayList<Asset>) -> Unit = { _, _ -> }
    var onDismiss: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.portfolio_url_dialog, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener { bottomsheetDialog ->
            val bottomSheet = (bottomsheetDialog as BottomSheetDialog)
            setupFullHeight(bottomSheet)
        }
        return dialog
    }

    /**
     * Sizes the sheet container to the full window height and expands it, so the sheet opens fully
     * instead of at its peek height.
     */
    private fun setupFullHeight(bottomSheetDialog: BottomSheetDialog) {
        val bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet) as FrameLayout?
        val behavior = BottomSheetBehavior.from<View>(bottomSheet!!)
        val layoutParams = bottomSheet.layoutParams
        val windowHeight: Int = getWindowHeight()
        if (layoutParams != null)
            layoutParams.height = windowHeight
        bottomSheet.layoutParams = layoutParams
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun getWindowHeight(): Int {
        val displayMetrics = DisplayMetrics()
        (context as Activity?)!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation, caller-set fields such as assets and the callbacks are back to their
        // defaults, so the dialog closes instead of reading the uninitialised assets.
        if (savedInstanceState != null) return dismiss()
        viewLayout=view
        assetAdapter = AssetAdapter()
        assetAdapter.isShowDots = false

        requireView().findViewById<TextView>(R.id.portfolio_name).text = name
        // This is set before the listener is attached, so it triggers no rebuild, and updateAssets
        // stays empty until the user moves the slider.
        requireView().findViewById<SeekBar>(R.id.seek_bar).progress = 9
        requireView().findViewById<TextView>(R.id.scale).text = "x1"

        // Each asset adds its current price, for the current portfolio in the user's currency,
        // times its count. The total is kept unscaled, and the slider multiplies it for display.
        total = assets.map {
            it.data.currentPrice(DataCache.currentPortfolioId, Settings.getUserCurrency()) * it.count
        }.sum()
        requireView().findViewById<TextView>(R.id.txt_total).setSafetyText(Formatter.currentAmount(total, 2, DataCache.currentPortfolioId))

        requireView().findViewById<RecyclerView>(R.id.assets_rv).layoutManager = LinearLayoutManager(SelneVioApp.instance)
        requireView().findViewById<RecyclerView>(R.id.assets_rv).adapter = assetAdapter
        requireView().findViewById<TextView>(R.id.txt_bond).visibility = if (share) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<Button>(R.id.button_add).setOnClickListener {
            // updateAssets stays empty until the slider moves; once it has moved, a list of its own
            // holding the scaled copies is handed on, so later slider moves, which rebuild
            // updateAssets from the unscaled assets, change neither.
            val chosen = if (updateAssets.isNotEmpty()) ArrayList(updateAssets) else assets
            // The scale label is appended to the name, for example "Growth (x0.4)".
            addPortfolio(name + " (" + requireView().findViewById<TextView>(R.id.scale).text + ')', chosen)
        }
        requireView().findViewById<Button>(R.id.button_cancel).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // Progress 0..8 gives x0.1..x0.9, 9 gives x1, higher values give x2 and up
            override fun onProgressChanged(seekBar: SeekBar?, progresValue: Int, fromUser: Boolean) {
                requireView().findViewById<TextView>(R.id.scale).text = if (progresValue < 9) "x0." + (progresValue + 1) else if (progresValue > 9) "x" + (progresValue - 8) else "x1"
                // The leading "x" is removed, and the rest, such as "0.4" or "3", becomes the
                // factor.
                scaleFloat = requireView().findViewById<TextView>(R.id.scale).text.removeRange(0, 1).toString().toDoubleValue()
                // This scales the unrounded total, so it can differ from the value of the rounded
                // counts shown below.
                requireView().findViewById<TextView>(R.id.txt_total).setSafetyText(Formatter.currentAmount(total * scaleFloat, 2, DataCache.currentPortfolioId))
                updateData(scaleFloat)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        updateItemsList(assets)
    }

    /**
     * Rebuilds updateAssets from fresh copies of assets, so scaling never compounds across slider
     * moves. A zero count stays zero. A count that would round to zero becomes 1, so no held asset
     * disappears. At x0.1, 3 gives 0.3, which is raised to 1. At x0.5, 5 gives 2.5, which
     * roundToInt takes to 3.
     */
    private fun updateData(scaleFloat: Double) {
        updateAssets.clear()
        assets.forEach{
            updateAssets.add(it.copy())
        }
        updateAssets.forEach {
            it.count = if (it.count == 0F) 0F else if ((it.count * scaleFloat).roundToInt() == 0) 1f else (it.count * scaleFloat).roundToInt().toFloat()
        }
        updateItemsList(updateAssets)
    }

    /**
     * Displays assets grouped in the order stock, bond, ETF, custom, currency, keeping input order
     * within each group. Types outside these five are left out of the display.
     */
    fun updateItemsList(assets: List<Asset>) {
        val listOfAssets = ArrayList<Asset>()
        listOfAssets.addAll(assets.filter {
            it.data.type == AssetType.STOCK
        })
        listOfAssets.addAll(assets.filter {
            it.data.type == AssetType.BOND
        })
        listOfAssets.addAll(assets.filter {
            it.data.type == AssetType.ETF
        })
        listOfAssets.addAll(assets.filter {
            it.data.type == AssetType.CUSTOM
        })
        listOfAssets.addAll(assets.filter {
            it.data.type == AssetType.CURRENCY
        })
        assetAdapter.setData(listOfAssets, true)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The caller's callback runs before the fragment's own dismissal handling.
        onDismiss.invoke()
        super.onDismiss(dialog)
    }
}
