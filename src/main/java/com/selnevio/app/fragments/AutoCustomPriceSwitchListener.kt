/*
 * Copies every checked-state change of the attached button into Settings.autoCustomPrice and does
 * nothing else.
 */
package com.selnevio.app.fragments

import android.widget.CompoundButton
import com.selnevio.app.utils.Settings

object AutoCustomPriceSwitchListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        Settings.autoCustomPrice = isChecked
    }
}
