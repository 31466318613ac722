// Stand-in for the chart library's LineChart (no registry here serves the library): a plain
// View that shows where the chart sits, its grid background and the left axis's zero line.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

public class LineChart extends View {
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint();
    private LineData data;
    private boolean drawGridBackground;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        // The data is kept but never drawn, unlike the library's chart, which draws its data sets.
        this.data = data;
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws only the background, a fixed border and the zero line; the library also draws
        // axes, labels and grid lines.
        canvas.drawColor(drawGridBackground ? Color.rgb(240, 240, 240) : Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
        if (axisLeft.isDrawZeroLine() && axisLeft.getAxisMaximum() > axisLeft.getAxisMinimum()) {
            float y = getHeight() * axisLeft.getAxisMaximum()
                    / (axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum());
            paint.setColor(Color.DKGRAY);
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }
}
