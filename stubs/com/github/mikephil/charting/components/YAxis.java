/* Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis: limit lines and a wished minimum and
   maximum for a line chart. No axis labels are drawn, so setEnabled is stored only. */
package com.github.mikephil.charting.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class YAxis {

    private final List<LimitLine> limitLines = new CopyOnWriteArrayList<>();
    private volatile boolean enabled = true;
    private volatile boolean limitLinesBehindData;
    private volatile float axisMin = Float.NaN;
    private volatile float axisMax = Float.NaN;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDrawLimitLinesBehindData(boolean behind) {
        limitLinesBehindData = behind;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public void resetAxisMinValue() {
        axisMin = Float.NaN;
    }

    public void resetAxisMaxValue() {
        axisMax = Float.NaN;
    }

    public void setAxisMinValue(float min) {
        axisMin = min;
    }

    public void setAxisMaxValue(float max) {
        axisMax = max;
    }

    // Read by the stand-in charts.

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public boolean isDrawLimitLinesBehindDataEnabled() {
        return limitLinesBehindData;
    }

    /** NaN when not set. The stand-in widens the drawn range to it; data outside it stays visible. */
    public float getAxisMinValue() {
        return axisMin;
    }

    /** NaN when not set. */
    public float getAxisMaxValue() {
        return axisMax;
    }
}
