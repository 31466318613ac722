// Stand-in for the chart library's Description: keeps whether the description is shown.
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
