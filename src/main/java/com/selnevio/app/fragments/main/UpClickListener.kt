/*
 * Handles the up button: it jumps the asset list to its top, re-expands the app bar and hides the
 * button.
 */
package com.selnevio.app.fragments.main

import android.view.View
import kotlinx.android.synthetic.main.fragment_portfolio.view.*

/**
 * Back to the first asset, with the bar open again.
 */
class UpClickListener(private val view: View) : View.OnClickListener {
    override fun onClick(v: View) {
        view.assets_rv.scrollToPosition(0)
        view.appBar.setExpanded(true)
        view.btn_up.visibility = View.GONE
    }
}
