/*
 * Copies each new picker value into the shared IntRef, which PercentTaxesClickListener reads on
 * confirmation.
 */
package com.selnevio.app.fragments.main

import com.shawnlin.numberpicker.NumberPicker
import kotlin.jvm.internal.Ref

class PickerValueChangeListener(private val count: Ref.IntRef) : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        count.element = newVal
    }
}
