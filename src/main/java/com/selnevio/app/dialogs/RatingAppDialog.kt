/*
 * A dialog records a star rating and routes by it on confirm. A rating above 4 opens the market
 * and sets Settings.rateTime to -1. A rating above 0 but up to 4 opens the report. A rating of 0
 * only closes the dialog.
 */
package com.selnevio.app.dialogs

import android.app.Activity
import android.view.View
import com.selnevio.app.R
import com.selnevio.app.utils.Settings
import kotlinx.android.synthetic.main.rate_app_dialog.view.*

class RatingAppDialog(activity: Activity) : CustomDialog(activity) {
    override var layout: Int
        get() = R.layout.rate_app_dialog
        set(value) {}

    var openReport: () -> Unit = {}
    var openMarket: () -> Unit = {}

    // This stays 0 until the bar reports a change, so confirming an untouched bar just dismisses.
    private var brokerRating = 0f

    override fun bindViews(v: View) {
        v.close.setOnClickListener {
            dismiss()
        }

        v.rating.setOnRatingChangeListener { ratingBar, rating ->
            brokerRating = rating
        }

        v.btn_change.setOnClickListener {
            when {
                // The branch order matters: 4.5 lands here, while 4.0 fails this test and falls to
                // openReport.
                brokerRating > 4 -> { Settings.rateTime = -1; openMarket() }
                brokerRating > 0 -> openReport()
            }
            dismiss()
        }
    }
}
