// Stand-in for MPAndroidChart's AxisBase: an axis' label formatter, fixed ends (NaN while the
// chart takes them from the data), label step and count, and grid lines.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class AxisBase extends ComponentBase {

    private ValueFormatter valueFormatter;
    private float axisMinimum = Float.NaN;
    private float axisMaximum = Float.NaN;
    private float granularity = Float.NaN;
    private int labelCount = 6;
    private boolean drawGridLines = true;

    public ValueFormatter getValueFormatter() {
        if (valueFormatter == null) valueFormatter = new ValueFormatter() { };
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    /** The smallest step between two labels; NaN while the chart picks the step. */
    public float getGranularity() {
        return granularity;
    }

    /**
     * MPAndroidChart's setter also turns granularity on, and its default step is 1 rather than
     * NaN.
     */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public int getLabelCount() {
        return labelCount;
    }

    /**
     * Any count is kept in this stub; MPAndroidChart clamps the label count to between 2 and 25.
     */
    public void setLabelCount(int count) {
        labelCount = count;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public String label(float value) {
        return getValueFormatter().getAxisLabel(value, this);
    }
}
