// Stand-in for MPAndroidChart's LineChart (no registry serves the library): draws each data set
// as a line through its entries in list order, with its circles, dash pattern and fill (the fill
// drawable, or the line colour faded, down to the fill formatter's y); a tap selects the nearest
// entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) minX = maxX = minY = maxY = 0f;
        xMin = Float.isNaN(getXAxis().getAxisMinimum()) ? minX : getXAxis().getAxisMinimum();
        xMax = Float.isNaN(getXAxis().getAxisMaximum()) ? maxX : getXAxis().getAxisMaximum();
        // Here the y range ends exactly at the data; by default MPAndroidChart's y axis leaves 10
        // percent of the range free above and below.
        yMin = Float.isNaN(getAxisLeft().getAxisMinimum()) ? minY : getAxisLeft().getAxisMinimum();
        yMax = Float.isNaN(getAxisLeft().getAxisMaximum()) ? maxY : getAxisLeft().getAxisMaximum();
    }

    @Override
    protected void drawData(Canvas canvas) {
        int entryCount = 0;
        for (ILineDataSet set : data.getDataSets()) entryCount += set.getEntries().size();
        for (ILineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            if (entries.isEmpty()) continue;
            Path line = new Path();
            // Segments are always straight; a data set's drawing mode, such as cubic or stepped,
            // is not applied here as it is in MPAndroidChart.
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                if (i == 0) line.moveTo(px(e.getX()), pyPhase(e.getY()));
                else line.lineTo(px(e.getX()), pyPhase(e.getY()));
            }
            if (set.isDrawFilled()) drawFill(canvas, set, line, entries);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setPathEffect(set.getDashPathEffect());
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            float radius = dp(set.getCircleRadius());
            // Circles are always drawn here; MPAndroidChart skips them when the data set's circles
            // are turned off with setDrawCircles(false).
            for (Entry e : entries) {
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(px(e.getX()), pyPhase(e.getY()), radius, paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(px(e.getX()), pyPhase(e.getY()), radius / 2f, paint);
                }
                if (set.isDrawValuesEnabled() && valuesVisible(entryCount)) {
                    drawValueText(canvas, set.getValueFormatter().getFormattedValue(e.getY()), px(e.getX()), pyPhase(e.getY()) - radius);
                }
            }
        }
    }

    private void drawFill(Canvas canvas, ILineDataSet set, Path line, List<Entry> entries) {
        float fillY = set.getFillFormatter() != null ? set.getFillFormatter().getFillLinePosition(set, this) : yMin;
        Path fill = new Path(line);
        fill.lineTo(px(entries.get(entries.size() - 1).getX()), py(fillY));
        fill.lineTo(px(entries.get(0).getX()), py(fillY));
        fill.close();
        Drawable drawable = set.getFillDrawable();
        if (drawable != null) {
            canvas.save();
            canvas.clipPath(fill);
            drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
            drawable.draw(canvas);
            canvas.restore();
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getColor());
            paint.setAlpha(85);
            canvas.drawPath(fill, paint);
            paint.setAlpha(255);
        }
    }

    @Override
    protected float selectionTolerance() {
        return Float.MAX_VALUE;
    }
}
