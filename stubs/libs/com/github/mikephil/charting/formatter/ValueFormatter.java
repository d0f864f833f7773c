// Stand-in for MPAndroidChart's ValueFormatter (no registry serves the library): turns chart
// values and axis positions into label text; callers override one of the two methods.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        // MPAndroidChart returns String.valueOf(value), so 2 shows as "2.0" there and "2" here.
        return new DecimalFormat("0.##").format(value);
    }

    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
