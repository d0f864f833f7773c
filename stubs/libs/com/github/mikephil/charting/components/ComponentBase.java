// Stand-in for MPAndroidChart's ComponentBase (no registry serves the library): what every part
// of a chart has (axes, legend, description): on/off, text colour and text size in dp.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class ComponentBase {

    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * The size is kept as given in this stub; MPAndroidChart clamps it to 6–24 dp and stores it in
     * pixels.
     */
    public void setTextSize(float size) {
        textSize = size;
    }
}
