// Stand-in for MPAndroidChart 3.0.x (no registry here serves it): only what the app calls, drawn plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/**
 * One wedge per entry, in the data set's colours, clockwise from the rotation angle, each with the
 * label that the data's value formatter gives. With percent values on the formatter gets the
 * slice's share of the total in 0..100, otherwise the entry's own value.
 */
public class PieChart extends Chart<PieData> {
    private boolean usePercentValues;
    private boolean drawHole = true;
    private int holeColor = 0xFFFFFFFF;
    private float holeRadius = 50f;
    private float rotationAngle = 270f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    // A look that the stand-in does not draw: taken and dropped.
    public void setTransparentCircleRadius(float percent) {
    }

    public void setDrawCenterText(boolean enabled) {
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    // A look that the stand-in does not draw: taken and dropped.
    public void setRotationEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    /** The stand-in does not animate: the pie comes to rest at toAngle at once. */
    public void spin(int durationMillis, float fromAngle, float toAngle, Easing.EasingOption easing) {
        setRotationAngle(toAngle);
        invalidate();
    }

    /** No slice is ever highlighted, so there is nothing to clear. */
    public void highlightValues(Object[] highs) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null)
            return;
        PieDataSet set = mData.getDataSet();
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Each slice is a ring from the hole's edge to the rim: a stroke on the circle halfway between.
        float inner = drawHole ? radius * holeRadius / 100f : 0f;
        float r = (radius + inner) / 2f;
        RectF box = new RectF(cx - r, cy - r, cx + r, cy + r);
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++)
            total += Math.abs(set.getEntryForIndex(i).getY());
        if (total == 0f)
            return;
        float angle = rotationAngle;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(mData.getValueTextSize());
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float sweep = Math.abs(entry.getY()) / total * 360f;
            mPaint.setColor(set.getColor(i));
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(radius - inner);
            canvas.drawArc(box, angle, sweep, false, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            float value = usePercentValues ? Math.abs(entry.getY()) / total * 100f : entry.getY();
            String label = mData.getValueFormatter().getFormattedValue(value, entry, 0, null);
            double mid = Math.toRadians(angle + sweep / 2f);
            mPaint.setColor(mData.getValueTextColor());
            canvas.drawText(label, cx + (float) Math.cos(mid) * r, cy + (float) Math.sin(mid) * r, mPaint);
            angle += sweep;
        }
        if (drawHole) {
            mPaint.setColor(holeColor);
            canvas.drawCircle(cx, cy, inner, mPaint);
        }
    }
}
