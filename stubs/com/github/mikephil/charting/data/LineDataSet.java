/* Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineDataSet: one line of a line chart with its
   line, fill and circle style (sizes in dp). */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Collections;
import java.util.List;

public class LineDataSet extends DataSet implements ILineDataSet {

    private volatile int fillAlpha = 85;
    private volatile int fillColor = DEFAULT_COLOR;
    private volatile int circleColor = DEFAULT_COLOR;
    private volatile float lineWidth = 1f;
    private volatile float circleRadius = 4f;
    private volatile boolean drawCircleHole = true;
    private volatile boolean drawFilled = false;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setColor(int color) {
        colors = Collections.singletonList(color);
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    /**
     * The width is stored as given, whereas MPAndroidChart clamps it to between 0.2 and 10 dp.
     */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    // Read by the stand-in charts.

    public int getFillAlpha() {
        return fillAlpha;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public boolean isDrawCircleHoleEnabled() {
        return drawCircleHole;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }
}
