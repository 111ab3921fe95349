/* Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart: draws each LineDataSet as a line with
   optional fill and circles, the left axis's limit lines, the x labels below and a legend row above. At most
   visibleXRangeMaximum x steps are shown at once; a horizontal drag (or moveViewToX) moves that window. A tap selects
   the entry nearest by x index. Zooming is not provided (the scale settings are stored only). */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.ViewParent;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends Chart<LineData> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private volatile boolean drawGridBackground = true;
    private volatile boolean dragEnabled = true;
    private volatile boolean scaleXEnabled = true;
    private volatile boolean scaleYEnabled = true;
    private volatile float visibleXRangeMinimum;
    private volatile float visibleXRangeMaximum = Float.MAX_VALUE;
    private volatile int maxVisibleValueCount = 100;
    private volatile boolean autoScaleMinMax;
    private volatile float viewLeft; // x value at the left edge (clamped when used)

    private final Path line = new Path();
    private final Path fill = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /** Its limit lines are drawn and its min/max widen the drawn range. */
    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /** Stored only. */
    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        postInvalidate();
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleXEnabled = enabled;
        scaleYEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    /** Stored only (there is no zoom). */
    public void setVisibleXRangeMinimum(float range) {
        visibleXRangeMinimum = range;
        postInvalidate();
    }

    /** At most this many x steps are shown at once. */
    public void setVisibleXRangeMaximum(float range) {
        visibleXRangeMaximum = range;
        postInvalidate();
    }

    /** Value labels are drawn only while at most this many entries are visible. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
        postInvalidate();
    }

    /** The y range follows the visible entries instead of all entries. */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        autoScaleMinMax = enabled;
        postInvalidate();
    }

    /** Moves the visible window so that its left edge is at x (as far as the data allows). */
    public void moveViewToX(float x) {
        viewLeft = x;
        postInvalidate();
    }

    public LineData getLineData() {
        return getData();
    }

    /** Geometry of one pass: content rectangle, visible x window and y range. */
    private static final class Frame {
        float l, t, r, b, circle;
        int count;          // number of x positions
        float wl, span;     // visible window [wl, wl + span]
        float lo, hi;       // y range

        float px(float x) {
            return l + (x - wl) / span * (r - l);
        }

        float py(float v) {
            return b - (v - lo) / (hi - lo) * (b - t);
        }

        boolean visible(Entry e) {
            return e.getXIndex() >= wl - 0.001f && e.getXIndex() <= wl + span + 0.001f;
        }
    }

    private Frame frame(LineData d, List<DataSet> sets) {
        Frame f = new Frame();
        int n = d.getXVals().size();
        float circle = 0;
        for (DataSet s : sets) {
            for (int i = 0; i < s.getEntryCount(); i++) n = Math.max(n, s.getEntryForIndex(i).getXIndex() + 1);
            circle = Math.max(circle, ((LineDataSet) s).getCircleRadius());
        }
        f.count = n;
        f.circle = circle * density;
        float legendRow = legendText() * 1.5f;
        float labelRow = xAxis.getTextSize() * density * 1.4f;
        f.l = left() + f.circle;
        f.r = Math.max(f.l + 1, right() - f.circle);
        f.t = top() + legendRow + f.circle;
        f.b = Math.max(f.t + 1, bottom() - labelRow - f.circle);

        float span = Math.min(n - 1, visibleXRangeMaximum);
        if (span <= 0) {
            f.wl = -0.5f;
            f.span = 1f;
        } else {
            f.span = span;
            f.wl = Math.max(0, Math.min(viewLeft, n - 1 - span));
        }

        float lo = Float.POSITIVE_INFINITY, hi = Float.NEGATIVE_INFINITY;
        for (DataSet s : sets) {
            for (int i = 0; i < s.getEntryCount(); i++) {
                Entry e = s.getEntryForIndex(i);
                if (autoScaleMinMax && !f.visible(e)) continue;
                lo = Math.min(lo, e.getVal());
                hi = Math.max(hi, e.getVal());
            }
        }
        if (lo > hi) lo = hi = 0;
        // Unlike MPAndroidChart, where a set axis minimum or maximum fixes that end of the axis
        // exactly, here they can only widen the range the data already needs, never cut it.
        if (!Float.isNaN(axisLeft.getAxisMinValue())) lo = Math.min(lo, axisLeft.getAxisMinValue());
        if (!Float.isNaN(axisLeft.getAxisMaxValue())) hi = Math.max(hi, axisLeft.getAxisMaxValue());
        if (hi - lo < 1e-6f) {
            lo -= 1;
            hi += 1;
        }
        hi += (hi - lo) * 0.1f; // room for the value labels
        f.lo = lo;
        f.hi = hi;
        return f;
    }

    /**
     * No y axis labels, grid lines or right axis are drawn in this stub, while MPAndroidChart
     * draws them by default.
     */
    @Override
    void drawChart(Canvas canvas, LineData d, List<DataSet> sets, Entry selected) {
        Frame f = frame(d, sets);
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(f.l, f.t, f.r, f.b, paint);
        }
        boolean limitsBehind = axisLeft.isDrawLimitLinesBehindDataEnabled();
        if (limitsBehind) drawLimitLines(canvas, f);

        int visibleCount = 0;
        for (DataSet s : sets) {
            for (int i = 0; i < s.getEntryCount(); i++) if (f.visible(s.getEntryForIndex(i))) visibleCount++;
        }
        boolean drawValues = visibleCount <= maxVisibleValueCount;
        float base = f.py(Math.max(f.lo, Math.min(f.hi, 0f)));

        canvas.save();
        canvas.clipRect(f.l - f.circle, 0, f.r + f.circle, getHeight());
        for (int si = 0; si < sets.size(); si++) {
            LineDataSet s = (LineDataSet) sets.get(si);
            line.reset();
            boolean first = true;
            float firstX = 0, lastX = 0;
            for (int i = 0; i < s.getEntryCount(); i++) {
                Entry e = s.getEntryForIndex(i);
                if (e.getXIndex() < f.wl - 1 || e.getXIndex() > f.wl + f.span + 1) continue;
                float x = f.px(e.getXIndex()), y = f.py(e.getVal());
                if (first) {
                    line.moveTo(x, y);
                    firstX = x;
                    first = false;
                } else {
                    line.lineTo(x, y);
                }
                lastX = x;
                // Only a vertical line marks the selected entry here, while MPAndroidChart by
                // default also draws a horizontal highlight line through it.
                if (e == selected) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(density);
                    paint.setColor(Color.rgb(255, 187, 115));
                    canvas.drawLine(x, f.t, x, f.b, paint);
                }
            }
            if (first) continue;
            if (s.isDrawFilledEnabled()) {
                fill.set(line);
                fill.lineTo(lastX, base);
                fill.lineTo(firstX, base);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(s.getFillColor());
                paint.setAlpha(s.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(s.getLineWidth() * density);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(s.getColor(0));
            canvas.drawPath(line, paint);

            float radius = s.getCircleRadius() * density;
            valueText(s);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < s.getEntryCount(); i++) {
                Entry e = s.getEntryForIndex(i);
                if (e.getXIndex() < f.wl - 1 || e.getXIndex() > f.wl + f.span + 1) continue;
                float x = f.px(e.getXIndex()), y = f.py(e.getVal());
                paint.setColor(s.getCircleColor());
                canvas.drawCircle(x, y, radius, paint);
                if (s.isDrawCircleHoleEnabled()) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, radius / 2f, paint);
                }
                if (drawValues && f.visible(e)) {
                    canvas.drawText(format(s, e.getVal(), e, si), x, y - radius - 3 * density, textPaint);
                }
            }
        }
        canvas.restore();

        if (!limitsBehind) drawLimitLines(canvas, f);
        // The x labels are always drawn below the content, whatever the XAxis settings other than
        // text size, while MPAndroidChart places them above the chart by default.
        drawXLabels(canvas, d.getXVals(), f);

        // legend row: one item per data set
        float size = legendText();
        float x = left();
        for (DataSet s : sets) {
            drawLegendItem(canvas, s.getLabel(), s.getColor(0), x, top());
            x += legendItemWidth(s.getLabel()) + size;
        }
    }

    /**
     * Only the left axis's limit lines are drawn here; limit lines added to the right axis never
     * appear, unlike in MPAndroidChart.
     */
    private void drawLimitLines(Canvas canvas, Frame f) {
        for (LimitLine ll : axisLeft.getLimitLines()) {
            float y = f.py(ll.getLimit());
            if (y < f.t - 1 || y > f.b + 1) continue;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ll.getLineWidth() * density);
            paint.setColor(ll.getLineColor());
            canvas.drawLine(f.l, y, f.r, y, paint);
            String label = ll.getLabel();
            if (label == null || label.length() == 0) continue;
            boolean leftSide = ll.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP;
            textPaint.setTypeface(null);
            textPaint.setTextSize(ll.getTextSize() * density);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(leftSide ? Paint.Align.LEFT : Paint.Align.RIGHT);
            float ty = y - ll.getLineWidth() * density / 2f - 2 * density;
            canvas.drawText(label, leftSide ? f.l + 4 * density : f.r - 4 * density, ty, textPaint);
        }
    }

    /** x labels under the content, thinned out so that they do not overlap, kept inside the view. */
    private void drawXLabels(Canvas canvas, List<String> xVals, Frame f) {
        if (xVals.isEmpty()) return;
        textPaint.setTypeface(null);
        textPaint.setTextSize(xAxis.getTextSize() * density);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        int from = (int) Math.max(0, Math.ceil(f.wl));
        int to = (int) Math.min(xVals.size() - 1, Math.floor(f.wl + f.span));
        float widest = 0;
        for (int i = from; i <= to; i++) widest = Math.max(widest, textPaint.measureText(xVals.get(i)));
        float step = (f.r - f.l) / f.span;
        int every = Math.max(1, (int) Math.ceil((widest + 6 * density) / step));
        float y = f.b + f.circle + textPaint.getTextSize();
        for (int i = from; i <= to; i++) {
            if (i % every != 0) continue;
            String text = xVals.get(i);
            float half = textPaint.measureText(text) / 2f;
            float x = Math.max(half, Math.min(getWidth() - half, f.px(i)));
            canvas.drawText(text, x, y, textPaint);
        }
    }

    @Override
    void drag(float dx) {
        LineData d = getData();
        if (!dragEnabled || d == null) return;
        Frame f = frame(d, d.getDataSets());
        if (f.count <= 1 || f.span >= f.count - 1) return;
        float x = f.wl - dx / (f.r - f.l) * f.span;
        viewLeft = Math.max(0, Math.min(x, f.count - 1 - f.span));
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        invalidate();
    }

    @Override
    Entry pick(LineData d, List<DataSet> sets, float x, float y, int[] setIndex) {
        Frame f = frame(d, sets);
        if (x < f.l - f.circle || x > f.r + f.circle || y < f.t - f.circle || y > f.b + f.circle) return null;
        float xv = f.wl + (x - f.l) / (f.r - f.l) * f.span;
        Entry best = null;
        float bestDx = Float.MAX_VALUE, bestDy = Float.MAX_VALUE;
        for (int si = 0; si < sets.size(); si++) {
            DataSet s = sets.get(si);
            for (int i = 0; i < s.getEntryCount(); i++) {
                Entry e = s.getEntryForIndex(i);
                float dx = Math.abs(e.getXIndex() - xv);
                float dy = Math.abs(f.py(e.getVal()) - y);
                if (dx < bestDx - 1e-4f || (Math.abs(dx - bestDx) <= 1e-4f && dy < bestDy)) {
                    best = e;
                    bestDx = dx;
                    bestDy = dy;
                    setIndex[0] = si;
                }
            }
        }
        return best;
    }
}
