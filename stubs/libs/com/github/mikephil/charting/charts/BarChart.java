// Stand-in for MPAndroidChart's BarChart (no registry serves the library): draws each entry as a
// bar of the data's bar width (a stacked entry as segments, coloured in turn across the data
// set), and a tap selects the nearest bar.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {

    private boolean fitBars;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Widens the x range by half a bar on each side so that the edge bars are not cut. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
        invalidate();
    }

    @Override
    protected int dataSetCount() {
        return data.getDataSets().size();
    }

    @Override
    protected List<? extends Entry> entriesOf(int dataSetIndex) {
        return data.getDataSets().get(dataSetIndex).getEntries();
    }

    @Override
    protected void computeRange() {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = 0f, maxY = 0f;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) minX = maxX = 0f;
        float half = fitBars ? data.getBarWidth() / 2f : 0f;
        xMin = Float.isNaN(getXAxis().getAxisMinimum()) ? minX - half : getXAxis().getAxisMinimum();
        xMax = Float.isNaN(getXAxis().getAxisMaximum()) ? maxX + half : getXAxis().getAxisMaximum();
        yMin = Float.isNaN(getAxisLeft().getAxisMinimum()) ? minY : getAxisLeft().getAxisMinimum();
        yMax = Float.isNaN(getAxisLeft().getAxisMaximum()) ? maxY : getAxisLeft().getAxisMaximum();
    }

    @Override
    protected List<Float> xLabelPositions() {
        // Here labels fall on each distinct entry x; MPAndroidChart spaces x labels by the axis's
        // label count and granularity, not by where the entries are.
        List<Float> positions = new ArrayList<>();
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                if (!positions.contains(e.getX())) positions.add(e.getX());
            }
        }
        return positions;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = data.getBarWidth() / 2f;
        int entryCount = 0;
        for (BarDataSet set : data.getDataSets()) entryCount += set.getEntries().size();
        paint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : data.getDataSets()) {
            int segment = 0;
            for (int j = 0; j < set.getEntries().size(); j++) {
                BarEntry e = set.getEntries().get(j);
                float left = px(e.getX() - half), right = px(e.getX() + half);
                float[] stack = e.getYVals() != null ? e.getYVals() : new float[]{e.getY()};
                // Segments stack in order from zero, and a negative one steps back down;
                // MPAndroidChart stacks the positive segments up from zero and the negative ones
                // down from zero, separately.
                float base = 0f;
                for (float value : stack) {
                    paint.setColor(set.getColor(e.getYVals() != null ? segment++ : j));
                    float top = pyPhase(base + value), bottom = pyPhase(base);
                    canvas.drawRect(left, Math.min(top, bottom), right, Math.max(top, bottom), paint);
                    base += value;
                }
                if (set.isDrawValuesEnabled() && valuesVisible(entryCount)) {
                    drawValueText(canvas, set.getValueFormatter().getFormattedValue(e.getY()), px(e.getX()), pyPhase(Math.max(0f, e.getY())));
                }
            }
        }
    }

    @Override
    protected float selectionTolerance() {
        return Math.max(0.5f, data.getBarWidth() / 2f);
    }
}
