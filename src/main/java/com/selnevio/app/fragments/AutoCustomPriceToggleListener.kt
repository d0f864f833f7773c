/*
 * Writes the button's new checked state straight into Settings.autoCustomPrice, the same as
 * AutoCustomPriceSwitchListener does.
 */
package com.selnevio.app.fragments

import android.widget.CompoundButton
import com.selnevio.app.utils.Settings

object AutoCustomPriceToggleListener: CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        Settings.autoCustomPrice = isChecked
    }
}
