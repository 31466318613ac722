// Stand-in for the chart library's XAxis: keeps the settings that the app gives it.
package com.github.mikephil.charting.components;

public class XAxis {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;
    private float[] gridDash;

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDash = new float[] {lineLength, spaceLength, phase};
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
