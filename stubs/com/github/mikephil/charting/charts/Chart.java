/* Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.Chart: the common base of PieChart and LineChart.
   A plain View that keeps its data, listener and settings, draws them simply and turns taps into selections.
   The setters only store state and call postInvalidate(), so they may be called from a worker thread; onDraw and
   the touch handling read the data through one snapshot reference. Animations are instant. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;
import java.util.List;

public abstract class Chart<T extends ChartData> extends View {

    private volatile T data;
    private volatile Entry selected;
    private volatile OnChartValueSelectedListener listener;
    private final Legend legend = new Legend();
    private volatile String description = "";
    private volatile String noDataText = "Нет данных";
    private volatile String noDataTextDescription;
    private volatile boolean touchEnabled = true;
    private volatile boolean highlightPerTap = true;
    private volatile float dragDecelerationFrictionCoef = 0.9f;
    volatile float extraLeft, extraTop, extraRight, extraBottom; // dp

    final float density;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat plainFormat = new DecimalFormat("0.##");
    private final int touchSlop;
    private float downX, downY, lastX;
    private boolean moved;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Keeps the data (the same object is returned by getData) and clears the selection. */
    public void setData(T data) {
        selected = null;
        this.data = data;
        postInvalidate();
    }

    public T getData() {
        return data;
    }

    public void notifyDataSetChanged() {
        postInvalidate();
    }

    /** Clears the selection without calling the listener (the app passes only null; a Highlight holds no place). */
    public void highlightValue(Highlight highlight) {
        selected = null;
        postInvalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        listener = l;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Drawn at the bottom right unless empty. */
    public void setDescription(String desc) {
        description = desc;
        postInvalidate();
    }

    public void setNoDataText(String text) {
        noDataText = text;
        postInvalidate();
    }

    /** Drawn under the no-data text. */
    public void setNoDataTextDescription(String text) {
        noDataTextDescription = text;
        postInvalidate();
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        setLayerType(enabled ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** In dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
        postInvalidate();
    }

    public void setExtraLeftOffset(float offset) {
        extraLeft = offset;
        postInvalidate();
    }

    public void setExtraRightOffset(float offset) {
        extraRight = offset;
        postInvalidate();
    }

    /** Stored only: the stand-in has no fling. */
    public void setDragDecelerationFrictionCoef(float coef) {
        dragDecelerationFrictionCoef = coef;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void animateX(int durationMillis, Easing.EasingOption easing) {
        postInvalidate();
    }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
        postInvalidate();
    }

    // ---- for PieChart and LineChart ----

    /** Draws the data; sets is the one snapshot of data.getDataSets() for this pass and has entries. */
    abstract void drawChart(Canvas canvas, T data, List<DataSet> sets, Entry selected);

    /** The entry nearest to the tap, its data set index in setIndex[0]; null for a tap on empty space. */
    abstract Entry pick(T data, List<DataSet> sets, float x, float y, int[] setIndex);

    /** A horizontal drag by dx pixels. */
    void drag(float dx) {
    }

    float left() {
        return getPaddingLeft() + extraLeft * density;
    }

    float top() {
        return getPaddingTop() + extraTop * density;
    }

    float right() {
        return getWidth() - getPaddingRight() - extraRight * density;
    }

    float bottom() {
        return getHeight() - getPaddingBottom() - extraBottom * density;
    }

    /** Label of a value: the data set's formatter called as (value, entry, setIndex, null), else a plain number. */
    String format(DataSet set, float value, Entry e, int setIndex) {
        ValueFormatter f = set.getValueFormatter();
        return f != null ? f.getFormattedValue(value, e, setIndex, null) : plainFormat.format(value);
    }

    /** Sets textPaint up for value labels of the set. */
    void valueText(DataSet set) {
        textPaint.setTypeface(set.getValueTypeface());
        textPaint.setTextSize(set.getValueTextSize() * density);
        textPaint.setColor(set.getValueTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Sets textPaint up for legend items and returns the square size in pixels. */
    float legendText() {
        textPaint.setTypeface(null);
        textPaint.setTextSize(legend.getTextSize() * density);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);
        return textPaint.getTextSize();
    }

    /** Width of one legend item: square, gap, label (after legendText()). */
    float legendItemWidth(String label) {
        float size = textPaint.getTextSize();
        return size * 1.5f + textPaint.measureText(label == null ? "" : label);
    }

    /** Draws one legend item with its top left at (x, y), after legendText(). */
    void drawLegendItem(Canvas canvas, String label, int color, float x, float y) {
        float size = textPaint.getTextSize();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(x, y, x + size, y + size, paint);
        canvas.drawText(label == null ? "" : label, x + size * 1.5f, y + size * 0.85f, textPaint);
    }

    private static boolean hasEntries(List<DataSet> sets) {
        if (sets == null) return false;
        for (DataSet set : sets) {
            if (set.getEntryCount() > 0) return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        T d = data;
        List<DataSet> sets = d == null ? null : d.getDataSets();
        textPaint.setTypeface(null);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * density);
        if (!hasEntries(sets)) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            String text = noDataText;
            if (text != null) canvas.drawText(text, cx, cy, textPaint);
            String more = noDataTextDescription;
            if (more != null && more.length() > 0) {
                canvas.drawText(more, cx, cy + textPaint.getTextSize() * 1.5f, textPaint);
            }
            return;
        }
        drawChart(canvas, d, sets, selected);
        String desc = description;
        if (desc != null && desc.length() > 0) {
            textPaint.setTypeface(null);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setColor(Color.DKGRAY);
            textPaint.setTextSize(9 * density);
            canvas.drawText(desc, getWidth() - getPaddingRight() - 5 * density,
                    getHeight() - getPaddingBottom() - 5 * density, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) return super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastX = x;
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.hypot(x - downX, y - downY) > touchSlop) moved = true;
                if (moved) {
                    drag(x - lastX);
                    lastX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) tap(x, y);
                break;
            default:
                break;
        }
        return true;
    }

    /** Selects the entry nearest to (x, y); the selected entry again, or empty space, clears the selection. */
    private void tap(float x, float y) {
        T d = data;
        List<DataSet> sets = d == null ? null : d.getDataSets();
        if (!highlightPerTap || !hasEntries(sets)) return;
        int[] setIndex = new int[1];
        Entry e = pick(d, sets, x, y, setIndex);
        OnChartValueSelectedListener l = listener;
        if (e == null || e == selected) {
            selected = null;
            if (l != null) l.onNothingSelected();
        } else {
            selected = e;
            if (l != null) l.onValueSelected(e, setIndex[0], new Highlight());
        }
        invalidate();
    }
}
