// Stand-in for the chart library's YAxis: keeps its range and lines for LineChart to draw.
package com.github.mikephil.charting.components;

public class YAxis {
    private boolean enabled = true;
    /**
     * Stays 0 unless set; the library's axis otherwise takes its range from the chart data.
     */
    private float axisMaximum;
    private float axisMinimum;
    private boolean drawZeroLine;
    private float[] gridDash;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDash = new float[] {lineLength, spaceLength, phase};
    }

    public void setDrawZeroLine(boolean enabled) {
        drawZeroLine = enabled;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public boolean isDrawZeroLine() {
        return enabled && drawZeroLine;
    }
}
