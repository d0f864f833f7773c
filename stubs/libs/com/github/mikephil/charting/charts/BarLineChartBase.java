// Stand-in for MPAndroidChart's BarLineChartBase: a chart with an x axis below or above and a
// y axis on each side. It maps the data range onto the view, writes the axis labels through the
// axes' formatters and draws the grid; zoom and drag settings are kept but not acted on.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

public abstract class BarLineChartBase<T> extends Chart<T> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean dragEnabled = true;
    private boolean pinchZoom;
    private boolean drawGridBackground;

    /** The data range shown and the pixels it is drawn into, set by prepare(). */
    protected float xMin, xMax, yMin, yMax;
    protected final RectF content = new RectF();

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public boolean isScaleXEnabled() {
        return scaleXEnabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public boolean isScaleYEnabled() {
        return scaleYEnabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleXEnabled = enabled;
        scaleYEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** This stand-in keeps no drag or zoom gesture state, so there is nothing to reset. */
    public void resetTracking() {
    }

    protected abstract int dataSetCount();

    protected abstract List<? extends Entry> entriesOf(int dataSetIndex);

    /** Sets xMin..xMax and yMin..yMax from the data and the axes' fixed ends. */
    protected abstract void computeRange();

    protected abstract void drawData(Canvas canvas);

    /** x positions that get a label. */
    protected List<Float> xLabelPositions() {
        List<Float> positions = new ArrayList<>();
        float step = Float.isNaN(xAxis.getGranularity())
                ? (xMax - xMin) / Math.max(1, xAxis.getLabelCount() - 1) : xAxis.getGranularity();
        if (step <= 0f) return positions;
        for (float x = (float) (Math.ceil(xMin / step) * step); x <= xMax + step / 1000f; x += step) positions.add(x);
        return positions;
    }

    protected float px(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    protected float py(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    /** y of a value while animateY grows the values from the bottom. */
    protected float pyPhase(float y) {
        float base = Math.max(yMin, Math.min(0f, yMax));
        return py(base + (y - base) * phaseY);
    }

    private boolean prepare() {
        if (data == null) return false;
        computeRange();
        if (!(xMax > xMin)) xMax = xMin + 1f;
        if (!(yMax > yMin)) yMax = yMin + 1f;
        float gap = dp(4f);
        float labelHeight = dp(xAxis.getTextSize()) * 1.5f;
        boolean xLabels = xAxis.isEnabled();
        content.set(getPaddingLeft() + gap + labelsWidth(axisLeft),
                getPaddingTop() + gap + (xLabels && xAxis.getPosition() == XAxis.XAxisPosition.TOP ? labelHeight : 0f),
                getWidth() - getPaddingRight() - gap - labelsWidth(axisRight),
                getHeight() - getPaddingBottom() - gap - (xLabels && xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? labelHeight : 0f));
        return content.width() > 0f && content.height() > 0f;
    }

    private float[] yLabelValues(AxisBase axis) {
        // Labels split yMin..yMax into exactly equal steps; MPAndroidChart rounds the step to a
        // readable value unless the label count is forced.
        int count = Math.max(2, axis.getLabelCount());
        float[] values = new float[count];
        for (int i = 0; i < count; i++) values[i] = yMin + (yMax - yMin) * i / (count - 1);
        return values;
    }

    private float labelsWidth(YAxis axis) {
        if (!axis.isEnabled()) return 0f;
        paint.setTextSize(dp(axis.getTextSize()));
        float width = 0f;
        for (float v : yLabelValues(axis)) width = Math.max(width, paint.measureText(axis.label(v)));
        return width + dp(4f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!prepare()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setStrokeWidth(1f);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawYAxis(canvas, axisLeft, true);
        // Here the right axis labels use the left axis's range; in MPAndroidChart each y axis
        // scales to the data sets bound to it and to its own fixed ends.
        drawYAxis(canvas, axisRight, false);
        drawXAxis(canvas);
        drawData(canvas);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        for (float v : yLabelValues(axis)) {
            float y = py(v);
            if (axis.isEnabled() && axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (!axis.isEnabled()) continue;
            paint.setColor(axis.getTextColor());
            paint.setTextSize(dp(axis.getTextSize()));
            paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(axis.label(v), left ? content.left - dp(4f) : content.right + dp(4f), y + paint.getTextSize() / 3f, paint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) return;
        paint.setTextSize(dp(xAxis.getTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? content.bottom + paint.getTextSize() * 1.2f : content.top - paint.getTextSize() * 0.4f;
        float lastRight = -Float.MAX_VALUE;
        for (float value : xLabelPositions()) {
            if (value < xMin || value > xMax) continue;
            float x = px(value);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            String label = xAxis.label(value);
            float half = paint.measureText(label) / 2f;
            if (xAxis.isAvoidFirstLastClippingEnabled()) x = Math.max(half, Math.min(getWidth() - half, x));
            // labels that would overlap the one before are left out
            if (label.isEmpty() || x - half < lastRight) continue;
            paint.setColor(xAxis.getTextColor());
            canvas.drawText(label, x, y, paint);
            lastRight = x + half + dp(2f);
        }
    }

    /** Writes a value's text above the point (x, y) in pixels. */
    protected void drawValueText(Canvas canvas, String text, float x, float y) {
        if (text == null || text.isEmpty()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        // Always dark grey at 9 dp here; MPAndroidChart takes the colour and size of the value
        // text from the data set.
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(dp(9f));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, y - dp(4f), paint);
    }

    /** Tolerance, in x units, within which a tap selects the nearest entry. */
    protected abstract float selectionTolerance();

    @Override
    public Highlight getHighlightByTouchPoint(float touchX, float touchY) {
        if (!prepare()) return null;
        float x = xMin + (touchX - content.left) / content.width() * (xMax - xMin);
        Highlight best = null;
        float bestDistance = selectionTolerance();
        for (int set = 0; set < dataSetCount(); set++) {
            for (Entry e : entriesOf(set)) {
                // Only the x distance counts, and a tie goes to the later data set; MPAndroidChart
                // also weighs the tap's distance in y when it chooses among data sets.
                float distance = Math.abs(e.getX() - x);
                if (distance <= bestDistance) {
                    bestDistance = distance;
                    best = new Highlight(e.getX(), set);
                }
            }
        }
        return best;
    }

    @Override
    public Entry getEntryForHighlight(Highlight highlight) {
        for (Entry e : entriesOf(highlight.getDataSetIndex())) {
            if (e.getX() == highlight.getX()) return e;
        }
        return null;
    }
}
