/*
 * Shows one of two upsell messages chosen by Type, and sends the action button to PremiumActivity.
 * LIMIT_ITEMS puts the asset limit from DataCache into its message and labels the button with the
 * change text. DAILY_LIMIT uses fixed premium texts. In both cases the button starts
 * PremiumActivity with a "from" extra of "dialog" and then dismisses.
 */
package com.selnevio.app.dialogs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.cache.DataCache

class LimitDialog(activity: Activity, val type: Type)
  : CustomDialog(activity) {
  override fun getLayout(): Int = R.layout.limit_dialog
  override fun setLayout(value: Int) { }

  enum class Type { LIMIT_ITEMS, DAILY_LIMIT }

  override fun bindViews(v: View) {
    when (type) {
      Type.LIMIT_ITEMS -> {
        // The limit is passed as a string to fill the format argument of limit_dialog.
        v.findViewById<TextView>(R.id.message).text =
            activity.getString(R.string.limit_dialog, DataCache.getLimitOfAsset().toString())
        v.findViewById<TextView>(R.id.btn_change).text =
            activity.getText(R.string.change)
      }
      Type.DAILY_LIMIT -> {
        v.findViewById<TextView>(R.id.message).text =
            activity.getText(R.string.premium_want_no_daily_limit)
        v.findViewById<TextView>(R.id.btn_change).text =
            activity.getText(R.string.premium_more_items_daily)
      }
    }

    v.findViewById<ImageButton>(R.id.close).setOnClickListener { dismiss() }
    v.findViewById<TextView>(R.id.btn_change).setOnClickListener {
      val intent = Intent(SelneVioApp.instance, PremiumActivity::class.java)
      intent.putExtra("from", "dialog")
      // The activity is started from the application context rather than from an Activity, and
      // Android requires this flag in that case.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      SelneVioApp.instance.applicationContext.startActivity(intent)
      dismiss()
    }
  }
}
