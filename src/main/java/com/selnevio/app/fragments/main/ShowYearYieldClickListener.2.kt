package com.selnevio.app.fragments.main

import android.view.View
import com.selnevio.app.utils.Settings

object ShowYearYieldClickListener: View.OnClickListener {
    override fun onClick(v: View) {
        // Flips the stored flag without reading the clicked view's state.
        Settings.isShowYearYield = !Settings.isShowYearYield
    }
}
