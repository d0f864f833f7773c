// Stand-in for MPAndroidChart's PieDataSet: the slices of a pie, with the gap between slices (dp)
// and the widths of the value lines and legend forms (kept; this stand-in draws neither).
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {

    private float sliceSpace = 0f;
    private float valueLineWidth = 1f;
    private float formLineWidth = 1f;

    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    public void setSliceSpace(float sliceSpace) {
        // The gap is kept as given in this stub; MPAndroidChart clamps it to 0–20 dp and stores
        // pixels.
        this.sliceSpace = sliceSpace;
    }

    public float getValueLineWidth() {
        return valueLineWidth;
    }

    public void setValueLineWidth(float valueLineWidth) {
        this.valueLineWidth = valueLineWidth;
    }

    public float getFormLineWidth() {
        return formLineWidth;
    }

    public void setFormLineWidth(float formLineWidth) {
        this.formLineWidth = formLineWidth;
    }
}
