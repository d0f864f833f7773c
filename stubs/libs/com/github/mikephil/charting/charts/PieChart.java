// Stand-in for MPAndroidChart's PieChart (no registry serves the library): draws the entries as
// slices clockwise from the top, with the hole and the centre text, and a tap selects the slice
// under it (the Highlight's x is the slice's index).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class PieChart extends Chart<PieData> {

    private CharSequence centerText = "";
    private float centerTextSize = 12f;
    private int centerTextColor = Color.BLACK;
    /** In percent of the radius. */
    private float holeRadius = 50f;
    private int holeColor = Color.WHITE;
    private boolean drawEntryLabels = true;
    private boolean rotationEnabled = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    /** In dp. */
    public float getCenterTextSize() {
        return centerTextSize;
    }

    public void setCenterTextSize(float size) {
        centerTextSize = size;
        invalidate();
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
        invalidate();
    }

    public float getHoleRadius() {
        return holeRadius;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
        invalidate();
    }

    public void setHoleColor(int color) {
        holeColor = color;
        invalidate();
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
        invalidate();
    }

    /** Kept as set; this stand-in does not turn the pie by dragging. */
    public boolean isRotationEnabled() {
        return rotationEnabled;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    private float radius() {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.min(w, h) / 2f - dp(4f);
    }

    private float centerX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private static float total(List<PieEntry> entries) {
        float total = 0f;
        for (PieEntry e : entries) total += Math.abs(e.getValue());
        return total;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = radius();
        if (data == null || r <= 0f) return;
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float cx = centerX(), cy = centerY(), total = total(entries);
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        float gap = (float) Math.toDegrees(dp(set.getSliceSpace()) / r);
        float angle = 270f;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; total > 0f && i < entries.size(); i++) {
            float sweep = Math.abs(entries.get(i).getValue()) / total * 360f * phaseY;
            paint.setColor(set.getColor(i));
            if (sweep > gap) canvas.drawArc(oval, angle + gap / 2f, sweep - gap, true, paint);
            drawSliceTexts(canvas, set, entries.get(i), angle + sweep / 2f, cx, cy, r);
            angle += sweep;
        }
        // Only the hole is drawn; MPAndroidChart also draws a half-transparent ring around it, at
        // 55 percent of the radius by default.
        if (holeRadius > 0f) {
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, r * holeRadius / 100f, paint);
        }
        paint.setColor(centerTextColor);
        paint.setTextSize(dp(centerTextSize));
        paint.setTextAlign(Paint.Align.CENTER);
        // New lines start only at line breaks in the text; MPAndroidChart lays the centre text out
        // with StaticLayout, which wraps long lines to fit the hole.
        String[] lines = centerText.toString().split("\n");
        float lineHeight = paint.getTextSize() * 1.2f;
        float y = cy - lineHeight * (lines.length - 1) / 2f + paint.getTextSize() / 3f;
        for (String line : lines) {
            canvas.drawText(line, cx, y, paint);
            y += lineHeight;
        }
    }

    /** The entry's label and value, written in the middle of the ring at the slice's mid angle. */
    private void drawSliceTexts(Canvas canvas, PieDataSet set, PieEntry entry, float midAngle, float cx, float cy, float r) {
        String text = drawEntryLabels && entry.getLabel() != null ? entry.getLabel() : "";
        if (set.isDrawValuesEnabled() && valuesVisible(set.getEntries().size())) {
            text = (text + " " + set.getValueFormatter().getFormattedValue(entry.getValue())).trim();
        }
        if (text.isEmpty()) return;
        double a = Math.toRadians(midAngle);
        float textRadius = r * (1f + holeRadius / 100f) / 2f;
        int color = paint.getColor();
        paint.setColor(Color.WHITE);
        paint.setTextSize(dp(10f));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, cx + (float) Math.cos(a) * textRadius, cy + (float) Math.sin(a) * textRadius, paint);
        paint.setColor(color);
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        float dx = x - centerX(), dy = y - centerY();
        List<PieEntry> entries = data.getDataSet().getEntries();
        float total = total(entries);
        if (total <= 0f || Math.hypot(dx, dy) > radius()) return null;
        // angle of the tap, clockwise from the top where the first slice starts
        float angle = (float) ((Math.toDegrees(Math.atan2(dy, dx)) - 270f + 720f) % 360f);
        float end = 0f;
        for (int i = 0; i < entries.size(); i++) {
            end += Math.abs(entries.get(i).getValue()) / total * 360f;
            if (angle < end) return new Highlight(i, 0);
        }
        return null;
    }

    @Override
    public Entry getEntryForHighlight(Highlight highlight) {
        return data.getDataSet().getEntries().get((int) highlight.getX());
    }
}
