/* Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.PieChart: draws the slices of the one PieDataSet
   in its colours (optionally with a hole), the value labels and a legend of the x labels; a tap selects the slice
   under its angle. Rotation by touch and the centre text are not provided. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

/**
 * Drawing and tap picking both go through layout() and the same sweep: it starts at rotationAngle,
 * and each slice takes its absolute value's share of 360 degrees, so a tap finds the slice drawn
 * under it. Only the first data set is used. A tap outside the radius, or on a pie whose total is
 * zero, selects nothing.
 */
public class PieChart extends Chart<PieData> {

    private volatile boolean usePercentValues;
    private volatile boolean drawHole = true;
    private volatile boolean holeColorTransparent;
    private volatile int transparentCircleColor = Color.WHITE;
    private volatile int transparentCircleAlpha = 100;
    private volatile float holeRadius = 50f;               // percent of the radius
    private volatile float transparentCircleRadius = 55f;  // percent of the radius
    private volatile boolean drawCenterText = true;
    private volatile float rotationAngle = 270f;           // degrees, clockwise from 3 o'clock
    private volatile boolean rotationEnabled = true;
    private volatile boolean drawSliceText = true;

    private final Path path = new Path();
    private final RectF oval = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Value labels show each slice's share of the total, in percent. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
        postInvalidate();
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
        postInvalidate();
    }

    public void setHoleColorTransparent(boolean enabled) {
        holeColorTransparent = enabled;
        postInvalidate();
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
        postInvalidate();
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
        postInvalidate();
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
        postInvalidate();
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
        postInvalidate();
    }

    /** Stored only: there is no centre text. */
    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
        postInvalidate();
    }

    /** Stored only: the pie does not turn by touch. */
    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    /** Stored only: the x labels are shown in the legend, never on the slices. */
    public void setDrawSliceText(boolean enabled) {
        drawSliceText = enabled;
    }

    private static float total(DataSet set) {
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) total += Math.abs(set.getEntryForIndex(i).getVal());
        return total;
    }

    private static String label(List<String> xVals, Entry e) {
        int i = e.getXIndex();
        return i >= 0 && i < xVals.size() ? xVals.get(i) : "";
    }

    private boolean legendAtRight() {
        return getLegend().getPosition() == Legend.LegendPosition.RIGHT_OF_CHART_INSIDE;
    }

    /** {centre x, centre y, radius} of the pie, beside the legend. */
    private float[] layout(PieData d, PieDataSet set) {
        float l = left(), t = top(), r = right(), b = bottom();
        float size = legendText();
        if (legendAtRight()) {
            float w = 0;
            for (int i = 0; i < set.getEntryCount(); i++) {
                w = Math.max(w, legendItemWidth(label(d.getXVals(), set.getEntryForIndex(i))));
            }
            r -= w + size;
        } else {
            t += size * 1.5f;
        }
        float radius = Math.max(0, Math.min(r - l, b - t) / 2f - set.getSelectionShift() * density);
        return new float[]{(l + r) / 2f, (t + b) / 2f, radius};
    }

    @Override
    void drawChart(Canvas canvas, PieData d, List<DataSet> sets, Entry selected) {
        PieDataSet set = (PieDataSet) sets.get(0);
        float[] g = layout(d, set);
        float cx = g[0], cy = g[1], radius = g[2];
        float inner = drawHole ? radius * holeRadius / 100f : 0f;
        float total = total(set);
        int n = set.getEntryCount();

        paint.setStyle(Paint.Style.FILL);
        float angle = rotationAngle;
        for (int i = 0; i < n; i++) {
            Entry e = set.getEntryForIndex(i);
            float sweep = total > 0 ? Math.abs(e.getVal()) / total * 360f : 0f;
            float x = cx, y = cy;
            if (e == selected) {
                double mid = Math.toRadians(angle + sweep / 2f);
                x += (float) Math.cos(mid) * set.getSelectionShift() * density;
                y += (float) Math.sin(mid) * set.getSelectionShift() * density;
            }
            sector(x, y, radius, inner, angle, sweep);
            paint.setColor(set.getColor(i));
            canvas.drawPath(path, paint);
            angle += sweep;
        }

        // The hole is always white here, whereas MPAndroidChart paints it in a hole colour that
        // can be set and is white by default.
        if (drawHole && !holeColorTransparent && inner > 0) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, inner, paint);
        }
        float outerRing = radius * transparentCircleRadius / 100f;
        if (drawHole && outerRing > inner) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(outerRing - inner);
            paint.setColor(transparentCircleColor);
            paint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(cx, cy, (outerRing + inner) / 2f, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        // value labels in the middle of each slice
        valueText(set);
        float labelRadius = inner > 0 ? (radius + inner) / 2f : radius * 0.65f;
        angle = rotationAngle;
        for (int i = 0; i < n; i++) {
            Entry e = set.getEntryForIndex(i);
            float sweep = total > 0 ? Math.abs(e.getVal()) / total * 360f : 0f;
            float value = usePercentValues ? (total > 0 ? Math.abs(e.getVal()) / total * 100f : 0f) : e.getVal();
            double mid = Math.toRadians(angle + sweep / 2f);
            float x = cx + (float) Math.cos(mid) * labelRadius;
            float y = cy + (float) Math.sin(mid) * labelRadius + textPaint.getTextSize() / 3f;
            canvas.drawText(format(set, value, e, 0), x, y, textPaint);
            angle += sweep;
        }

        // legend: one item per slice, in a column at the right or in a row at the top
        float size = legendText();
        float x = left();
        float y = top();
        if (legendAtRight()) {
            float w = 0;
            for (int i = 0; i < n; i++) w = Math.max(w, legendItemWidth(label(d.getXVals(), set.getEntryForIndex(i))));
            x = right() - w;
        }
        for (int i = 0; i < n; i++) {
            String text = label(d.getXVals(), set.getEntryForIndex(i));
            drawLegendItem(canvas, text, set.getColor(i), x, y);
            if (legendAtRight()) {
                y += size * 1.5f;
            } else {
                x += legendItemWidth(text) + size;
            }
        }
    }

    /** Puts a pie slice (or a ring slice when inner > 0) into path. */
    private void sector(float cx, float cy, float radius, float inner, float start, float sweep) {
        path.reset();
        if (sweep >= 359.99f) {
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addCircle(cx, cy, radius, Path.Direction.CW);
            if (inner > 0) path.addCircle(cx, cy, inner, Path.Direction.CW);
            return;
        }
        path.setFillType(Path.FillType.WINDING);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        if (inner > 0) {
            path.arcTo(oval, start, sweep, true);
            oval.set(cx - inner, cy - inner, cx + inner, cy + inner);
            path.arcTo(oval, start + sweep, -sweep, false);
        } else {
            path.moveTo(cx, cy);
            path.arcTo(oval, start, sweep, false);
        }
        path.close();
    }

    @Override
    Entry pick(PieData d, List<DataSet> sets, float x, float y, int[] setIndex) {
        PieDataSet set = (PieDataSet) sets.get(0);
        float[] g = layout(d, set);
        float dx = x - g[0], dy = y - g[1];
        if (Math.hypot(dx, dy) > g[2]) return null;
        float total = total(set);
        if (total <= 0) return null;
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx)) - rotationAngle;
        angle = ((angle % 360f) + 360f) % 360f;
        float end = 0;
        setIndex[0] = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            end += Math.abs(e.getVal()) / total * 360f;
            if (angle < end) return e;
        }
        return set.getEntryForIndex(set.getEntryCount() - 1); // rounding at the end of the last slice
    }
}
