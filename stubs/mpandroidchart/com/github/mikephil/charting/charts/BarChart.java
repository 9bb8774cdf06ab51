// Stand-in for MPAndroidChart 3.0.x (no registry here serves it): only what the app calls, drawn plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * One bar per entry, centred on its x and as high as its y, from 0 to the larger of the largest
 * value and the left axis's limit lines, which are drawn across.
 */
public class BarChart extends Chart<BarData> {
    private final YAxis mAxisLeft = new YAxis();
    private final XAxis mXAxis = new XAxis();

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // A look that the stand-in does not draw: taken and dropped.
    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }

    public void setMaxVisibleValueCount(int count) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    /** The library recomputes its axes here and leaves the redraw to invalidate(); this stand-in computes them as it draws. */
    public void notifyDataSetChanged() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null)
            return;
        float yMax = mData.getYMax();
        for (LimitLine line : mAxisLeft.getLimitLines())
            yMax = Math.max(yMax, line.getLimit());
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                xMin = Math.min(xMin, set.getEntryForIndex(i).getX());
                xMax = Math.max(xMax, set.getEntryForIndex(i).getX());
            }
        }
        if (yMax <= 0f || xMin > xMax)
            return;
        float unit = getWidth() / (xMax - xMin + 1f);
        float scale = getHeight() / yMax;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float centre = (entry.getX() - xMin + 0.5f) * unit;
                float half = mData.getBarWidth() * unit / 2f;
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(centre - half, getHeight() - entry.getY() * scale, centre + half, getHeight(), mPaint);
            }
        }
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            mPaint.setColor(line.getLineColor());
            float y = getHeight() - line.getLimit() * scale;
            canvas.drawLine(0, y, getWidth(), y, mPaint);
        }
    }
}
