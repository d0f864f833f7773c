/*
 * Toggles the Settings show-yield flag on every click; no view is updated here.
 */
package com.selnevio.app.fragments.main

import android.view.View
import com.selnevio.app.utils.Settings

object ShowYieldClickListener: View.OnClickListener {
    override fun onClick(v: View) {
        Settings.isShowYield = !Settings.isShowYield
    }
}
