// Stand-in for MPAndroidChart's ILineDataSet: what a LineChart reads from a line data set.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public interface ILineDataSet {
    List<Entry> getEntries();

    int getColor();

    float getLineWidth();

    /** null for a solid line. */
    DashPathEffect getDashPathEffect();

    boolean isDrawFilled();

    Drawable getFillDrawable();

    IFillFormatter getFillFormatter();

    float getCircleRadius();

    int getCircleColor();

    boolean isDrawCircleHoleEnabled();

    boolean isDrawValuesEnabled();

    ValueFormatter getValueFormatter();
}
