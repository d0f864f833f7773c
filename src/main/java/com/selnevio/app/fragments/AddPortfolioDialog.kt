/*
 * Bottom sheet whose four options each run a callback that the host sets beforehand through the
 * setters; until then each callback is an empty lambda. Clicks are wired in onResume from a map of
 * view id to callback, and each click dismisses the sheet before running its action.
 */
package com.selnevio.app.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selnevio.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet offering the ways to add a portfolio: blank, lucky, from a broker, or scaled from
 * another one. A choice closes the sheet and goes to the host's action.
 */
class AddPortfolioDialog(private val activity: Activity? = null) : BottomSheetDialogFragment() {

    private var onCreatePortfolio: () -> Unit = {}
    private var onCreateLuckyPortfolio: () -> Unit = {}
    private var onCreateTinkoffPortfolio: () -> Unit = {}
    private var onScalePortfolio: () -> Unit = {}

    fun setOnCreatePortfolio(action: () -> Unit) { onCreatePortfolio = action }
    fun setOnCreateLuckyPortfolio(action: () -> Unit) { onCreateLuckyPortfolio = action }
    fun setOnCreateTinkoffPortfolio(action: () -> Unit) { onCreateTinkoffPortfolio = action }
    fun setOnScalePortfolio(action: () -> Unit) { onScalePortfolio = action }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A sheet restored from saved state comes back without the host's callbacks, which live
        // only in these fields, so it closes itself.
        if (savedInstanceState != null) dismiss()
        return inflater.inflate(R.layout.add_portfolio_dialog, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The lambdas read the fields at click time, so a setter called after onResume still takes
        // effect.
        mapOf(
            R.id.create_portfolio to { onCreatePortfolio() },
            R.id.lucky_portfolio to { onCreateLuckyPortfolio() },
            R.id.tinkoff_portfolio to { onCreateTinkoffPortfolio() },
            R.id.scale_portfolio to { onScalePortfolio() }
        ).forEach { (id, action) ->
            requireView().findViewById<TextView>(id).setOnClickListener {
                dismiss()
                action()
            }
        }
    }
}
