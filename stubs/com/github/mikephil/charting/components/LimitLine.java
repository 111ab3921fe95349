/* Stand-in for MPAndroidChart's com.github.mikephil.charting.components.LimitLine: a labelled horizontal line at a
   value of a line chart's y axis. The label goes above the line, at the right unless LEFT_TOP is set. */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine {

    public enum LimitLabelPosition {
        LEFT_TOP
    }

    private final float limit;
    private final String label;
    private volatile float lineWidth = 2f;
    private volatile int lineColor = Color.rgb(237, 91, 91);
    private volatile LimitLabelPosition labelPosition; // null: right, above the line
    private volatile float textSize = 13f;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    /** In dp. */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setLabelPosition(LimitLabelPosition position) {
        labelPosition = position;
    }

    /** In dp. */
    public void setTextSize(float size) {
        textSize = size;
    }

    // Read by the stand-in charts.

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public int getLineColor() {
        return lineColor;
    }

    /** Null for the default place (right). */
    public LimitLabelPosition getLabelPosition() {
        return labelPosition;
    }

    public float getTextSize() {
        return textSize;
    }
}
