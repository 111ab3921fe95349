/* Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis: the x labels of a line chart, always
   drawn below the chart and kept inside its width. */
package com.github.mikephil.charting.components;

public class XAxis {

    public enum XAxisPosition {
        BOTTOM
    }

    private volatile XAxisPosition position = XAxisPosition.BOTTOM;
    private volatile float textSize = 10f;
    private volatile boolean avoidFirstLastClipping;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    /** In dp. */
    public void setTextSize(float size) {
        textSize = size;
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }

    /** The stand-in's x axis never has limit lines, so there is nothing to remove. */
    public void removeAllLimitLines() {
    }

    // Read by the stand-in charts.

    public float getTextSize() {
        return textSize;
    }
}
