/*
 * Dialog whose action button runs the caller-supplied goTo callback and then dismisses, while the
 * close button only dismisses.
 */
package com.selnevio.app.dialogs

import android.app.Activity
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.selnevio.app.R

class CashbackDialog(activity: Activity) : CustomDialog(activity) {
  override fun getLayout(): Int = R.layout.cashback_dialog
  /**
   * The argument is ignored, so the layout always comes from getLayout.
   */
  override fun setLayout(value: Int) { }

  /**
   * Defaults to a no-op, so the action button just closes the dialog until a caller assigns this.
   */
  var goTo: () -> Unit = { }

  override fun bindViews(v: View) {
    v.findViewById<ImageButton>(R.id.close).setOnClickListener { dismiss() }
    v.findViewById<TextView>(R.id.btn_change).setOnClickListener { goTo(); dismiss() }
  }
}
