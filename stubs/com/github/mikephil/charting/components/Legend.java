/* Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend: where the legend of a chart goes and
   its text size. Items are always drawn as squares; the entry spaces and offset are stored only. */
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendPosition {
        RIGHT_OF_CHART_INSIDE,
        ABOVE_CHART_LEFT
    }

    public enum LegendForm {
        SQUARE
    }

    private volatile LegendPosition position = LegendPosition.ABOVE_CHART_LEFT;
    private volatile LegendForm form = LegendForm.SQUARE;
    private volatile float xEntrySpace = 6f;
    private volatile float yEntrySpace = 0f;
    private volatile float yOffset = 0f;
    private volatile float textSize = 10f;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public void setYEntrySpace(float space) {
        yEntrySpace = space;
    }

    public void setYOffset(float offset) {
        yOffset = offset;
    }

    /** In dp. */
    public void setTextSize(float size) {
        textSize = size;
    }

    // Read by the stand-in charts.

    public LegendPosition getPosition() {
        return position;
    }

    public float getTextSize() {
        return textSize;
    }
}
