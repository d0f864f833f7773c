/*
 * Shows the saved screener list in a full-height bottom sheet and hands the chosen screener back
 * to the caller. When the dialog is shown, its show listener stretches the sheet container to the
 * display height and expands it. Once the view exists, initViews binds the adapter to
 * Settings.screenersList and wires the buttons. Picking an item runs onUpdate and then dismisses.
 * Adding opens AddScreenerDialog, whose onUpdate reloads the list from Settings.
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
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.selnevio.app.R
import com.selnevio.app.activities.CompaniesActivity
import com.selnevio.app.adapters.ScreenerAdapter
import com.selnevio.app.data.Screener
import com.selnevio.app.utils.Settings
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.screener_dialog.*

class ScreenerDialog(activity: Activity? = null) : BottomSheetDialogFragment() {
  // The constructor argument is preferred; only when it is null does first access fall back to the
  // hosting activity, which needs the fragment to be attached by then.
  private val activity: Activity by lazy { activity ?: requireActivity() }

  val screenerAdapter = ScreenerAdapter()
  var onUpdate: ((screener: Screener) -> Unit) = { }
  var isShow: Boolean = false

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.screener_dialog, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // A recreated instance has lost its constructor argument and any callbacks the caller set, so
    // it closes instead of binding views.
    if (savedInstanceState != null) return dismiss()
    initViews()
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState)
    dialog.setOnShowListener { dia ->
      val bottomSheetDialog = dia as BottomSheetDialog
      setupFullHeight(bottomSheetDialog)
    }
    return dialog
  }

  private fun setupFullHeight(bottomSheetDialog: BottomSheetDialog) {
    val bottomSheet: FrameLayout? =
        bottomSheetDialog.findViewById(R.id.design_bottom_sheet)
    val behavior: BottomSheetBehavior<FrameLayout>? =
        if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet) else null
    // The sheet container gets the full display height in pixels, for example 2340 when the
    // display reports heightPixels of 2340.
    val layoutParams = bottomSheet!!.layoutParams
    val windowHeight: Int = getWindowHeight()
    if (layoutParams != null) {
      layoutParams.height = windowHeight
    }
    bottomSheet.layoutParams = layoutParams
    if (behavior != null) {
      behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
  }

  private fun getWindowHeight(): Int {
    // Calculate window height for fullscreen usage
    val displayMetrics = DisplayMetrics()
    // Reads the size through the fragment's context cast to Activity.
    val windowManager = (context as Activity?)!!.windowManager
    windowManager.defaultDisplay.getMetrics(displayMetrics)
    return displayMetrics.heightPixels
  }

  private fun initViews() {
    recycler_screeners.layoutManager = LinearLayoutManager(activity)
    recycler_screeners.adapter = screenerAdapter
    screenerAdapter.setData(Settings.screenersList)
    // The screener goes to onUpdate before the sheet closes, so the caller receives it while this
    // fragment is still attached.
    screenerAdapter.onClickListener = {
      onUpdate(it)
      dismiss()
    }
    add_screener.setOnClickListener {
      openAddScreenerDialog()
    }
    cancel_screener.setOnClickListener {
      dismiss()
    }
  }

  private fun openAddScreenerDialog() {
    val dialog = AddScreenerDialog(activity)
    // The whole list is re-read from Settings.screenersList whenever the child dialog reports a
    // change.
    dialog.onUpdate = {
      screenerAdapter.setData(Settings.screenersList)
    }
    // The cast requires the sheet to be hosted by CompaniesActivity.
    dialog.show((activity as CompaniesActivity).supportFragmentManager, "new_dialog")
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    // Nothing in this class sets isShow to true; it is only cleared here when the sheet goes away.
    isShow = false
  }
}
