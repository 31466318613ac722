// Stand-in for the chart library's LineData: the app hands the chart an empty one.
package com.github.mikephil.charting.data;

public class LineData {
}
