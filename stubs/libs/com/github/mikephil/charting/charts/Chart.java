// Stand-in for MPAndroidChart's Chart (no registry serves the library): a View that keeps the
// data and settings it is given, draws the data plainly, and tells the selection listener what
// a tap selected.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T> extends View {

    protected T data;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** 0..1 while animateY runs: values are drawn at this share of their height. */
    protected float phaseY = 1f;
    private final ComponentBase description = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    private OnChartValueSelectedListener selectionListener;
    private boolean touchEnabled = true;
    private boolean drawMarkers = true;
    private int maxVisibleValueCount = 100;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    /** Removes the data; the chart draws nothing until new data is set. */
    public void clear() {
        data = null;
        invalidate();
    }

    /** Kept as set; this stand-in draws no description text. */
    public ComponentBase getDescription() {
        return description;
    }

    /** Kept as set; this stand-in draws no legend. */
    public ComponentBase getLegend() {
        return legend;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** Kept as set; no marker views are shown by this stand-in. */
    public void setDrawMarkers(boolean enabled) {
        drawMarkers = enabled;
    }

    /** Values beside the entries are written only while the chart has fewer entries than this. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    protected boolean valuesVisible(int entryCount) {
        return entryCount < maxVisibleValueCount;
    }

    /** Grows the values from the bottom to their height within the given time. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            phaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) return super.onTouchEvent(event);
        // Any lift of a finger counts as a tap, even one that ends a drag, and no highlight is
        // kept or drawn; MPAndroidChart reacts to single taps, marks the chosen value and clears
        // it when that value is tapped again.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && selectionListener != null) {
            Highlight highlight = getHighlightByTouchPoint(event.getX(), event.getY());
            if (highlight == null) selectionListener.onNothingSelected();
            else selectionListener.onValueSelected(getEntryForHighlight(highlight), highlight);
        }
        return true;
    }

    /** The value under a tap at (x, y) in pixels, or null. */
    public abstract Highlight getHighlightByTouchPoint(float x, float y);

    public abstract Entry getEntryForHighlight(Highlight highlight);
}
