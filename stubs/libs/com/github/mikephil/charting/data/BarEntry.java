// Stand-in for MPAndroidChart's BarEntry: one bar, or a stacked bar whose y is the sum of its
// segments.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    private final float[] yVals;

    public BarEntry(float x, float y) {
        super(x, y);
        yVals = null;
    }

    public BarEntry(float x, float[] yVals) {
        super(x, sum(yVals));
        this.yVals = yVals;
    }

    /**
     * Null stack values throw in this stub; MPAndroidChart sums null to 0.
     */
    private static float sum(float[] values) {
        float sum = 0f;
        for (float v : values) sum += v;
        return sum;
    }

    /** The stacked segments, or null for a plain bar. */
    public float[] getYVals() {
        return yVals;
    }
}
