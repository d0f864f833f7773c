/*
 * Shows a full-height tutorial bottom sheet with a close arrow and a link that opens in a browser.
 * As with the screener sheet, its show listener sizes the sheet container to the display height
 * and expands it. Click handlers are attached in onResume, so each resume replaces the previous
 * listeners. On dismiss it calls the caller's onDismiss callback.
 */
package com.selnevio.app.fragments

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.tutorial_tinkoff_dialog.*

class TutorialTinkoffDialog(private val activity: Activity? = null) : BottomSheetDialogFragment() {

  var onDismiss: () -> Unit = {}
  var onCreatePortfolio: () -> Unit = {}
  var onCreateLuckyPortfolio: () -> Unit = {}
  var onCreateTinkoffPortfolio: () -> Unit = {}

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState)
    dialog.setOnShowListener { dia ->
      val bottomSheetDialog = dia as BottomSheetDialog
      setupFullHeight(bottomSheetDialog)
    }
    return dialog
  }

  private fun setupFullHeight(bottomSheetDialog: BottomSheetDialog) {
    val bottomSheet: FrameLayout? = bottomSheetDialog
        .findViewById(R.id.design_bottom_sheet)
    val behavior: BottomSheetBehavior<FrameLayout>? =
        if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet) else null
    // Sizing matches the screener sheet: the container height becomes the display's heightPixels
    // and the behavior is set to expanded.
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

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // A restored instance asks to close, but the layout is still inflated and returned for that
    // pass.
    if (savedInstanceState != null) dismiss()
    return inflater.inflate(R.layout.tutorial_tinkoff_dialog, container, false)
  }

  override fun onResume() {
    super.onResume()
    // The arrow closes the sheet; being set in onResume, this listener exists only once the
    // fragment has resumed.
    arrow.setOnClickListener { dismiss() }
    tinkoff_url.setOnClickListener {

      // A selector intent lets a browser app handle the link rather than any app that claims the
      // URL; the link itself travels in the view intent.
      val selectorIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER)
      // The URL comes from a string resource read through the application instance rather than the
      // fragment's context.
      val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(SelneVioApp.instance.getString(R.string.tinkoff_url)))
      viewIntent.selector = selectorIntent

      startActivity(viewIntent)
    }
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    // Called with no argument, this resolves to the onDismiss callback property, not the
    // overridden method, so it does not recurse.
    onDismiss()
  }
}
