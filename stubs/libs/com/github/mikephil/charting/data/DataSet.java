// Stand-in for MPAndroidChart's DataSet base: the entries of one series with its colours, value
// formatter and whether values are written beside the entries (the label would name the series in
// a legend, which this stand-in does not draw).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DataSet<T extends Entry> {

    private final List<T> entries;
    private List<Integer> colors = new ArrayList<>(Collections.singletonList(Color.rgb(140, 234, 255)));
    private ValueFormatter valueFormatter;
    private boolean drawValues = true;
    private boolean drawIcons = true;

    public DataSet(List<T> entries, String label) {
        // The label is not kept in this stub, unlike MPAndroidChart, which returns it from
        // getLabel.
        this.entries = entries != null ? entries : new ArrayList<T>();
    }

    public List<T> getEntries() {
        return entries;
    }

    public List<Integer> getColors() {
        return colors;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    /** The first colour of the set. */
    public int getColor() {
        return getColor(0);
    }

    /** Colours repeat when there are fewer colours than entries (or stack segments). */
    public int getColor(int index) {
        // An empty list gives grey in this stub; MPAndroidChart reads the list unchecked and
        // throws.
        return colors.isEmpty() ? Color.GRAY : colors.get(index % colors.size());
    }

    public void setColor(int color) {
        colors = new ArrayList<>(Collections.singletonList(color));
    }

    public ValueFormatter getValueFormatter() {
        if (valueFormatter == null) valueFormatter = new ValueFormatter() { };
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    /** Kept as set; entries carry no icons in this stand-in. */
    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }
}
