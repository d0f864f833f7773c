/*
 * Shows a rating dialog for the broker passed in: the rating bar's value is kept in a field, and
 * the confirm button sends it to analytics with the broker name, closes the dialog and shows a
 * thank-you toast.
 */
package com.selnevio.app.dialogs

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.utils.AnalyticsManager
import me.zhanghai.android.materialratingbar.MaterialRatingBar

class RatingDialog(activity: Activity, val broker: String) : CustomDialog(activity) {
    /**
     * Stays 0 until the bar reports a change, so confirming without touching the stars sends 0.0.
     */
    private var brokerRating = 0F

    var promoActivated: (promocode: String) -> Unit = {}

    override fun bindViews(v: View) {
        v.findViewById<ImageButton>(R.id.close).setOnClickListener{
            dismiss()
        }

        v.findViewById<MaterialRatingBar>(R.id.rating).setOnRatingChangeListener { _: MaterialRatingBar, rating: Float ->
            brokerRating = rating
        }

        v.findViewById<Button>(R.id.btn_change).setOnClickListener{
            AnalyticsManager.sendRatingBroker(AnalyticsManager.Event.NotificationBrokerRating, broker, brokerRating.toDouble())
            dismiss()
            Toast.makeText(SelneVioApp.instance, R.string.thank_you, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Always rate_dialog; the empty setter discards assignments.
     */
    override var layout: Int
        get() = R.layout.rate_dialog
        set(value) {}
}
