/*
 * Sets up an MPAndroidChart bar chart and fills it with one bar per weekly statistic from
 * PAMonitoring, each bar being the goal fraction scaled to percent. initBarChart applies styling,
 * a limit line and the legend, then calls updateWeekData to load the data. Both update methods
 * reuse the chart's first data set when it already has data, replacing its values and notifying
 * the chart. Otherwise they build a new single-set BarData. Each one ends with invalidate so the
 * chart redraws. updateData fills the same structure with random heights instead of monitoring
 * data.
 */
package com.example.federico.myapplication;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.example.federico.myapplication.monitoring.imu.PAMonitoring;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class WeekGoalHistogram
{

    public static void initBarChart(BarChart bc, Context ctx)
    {
        bc.setDrawBarShadow(false);
        bc.setDrawValueAboveBar(true);

        bc.getDescription().setEnabled(false);

        // if more than 60 entries are displayed in the chart, no values will be
        // drawn
        bc.setMaxVisibleValueCount(60);

        // scaling can now only be done on x- and y-axis separately
        bc.setPinchZoom(false);

        bc.setDrawGridBackground(false);

        bc.getAxisLeft().setDrawGridLines(false);
        bc.getXAxis().setDrawGridLines(false);

        // Bar heights are goal fractions times 100, so a bar that reaches this line at 100 marks a
        // met goal.
        int goalLimit = 100;

        LimitLine ll = new LimitLine(goalLimit,"");
        ll.setLineColor(Color.CYAN);
        bc.getAxisLeft().addLimitLine(ll);


        Legend l = bc.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(9f);
        l.setTextSize(11f);
        l.setXEntrySpace(4f);



        updateWeekData(bc, ctx);
    }


    public static void updateWeekData(BarChart bc, Context ctx)
    {
        // A new PAMonitoring is built from the given context on every refresh, and nothing is kept
        // between calls.
        final PAMonitoring pam = new PAMonitoring(ctx);

        ArrayList<BarEntry> yValsGoal = new ArrayList<BarEntry>();
        // X positions start at 1 and rise by one per statistic, in list order, so seven statistics
        // give bars at x = 1 to 7.
        int i = 1;
        List<PAMonitoring.PAStatistics> stats = pam.getWeekPADAta();
        for(PAMonitoring.PAStatistics stat: stats)
        {
            Log.d("PAMonitoring", "Active: " + stat.fActivePerc + " Goal: " + stat.fGoalPerc);
            // Below 1 the goal is missed and the entry is plain; at 1 or more it also carries the
            // star drawable. For example, 0.8 gives height 80 with no icon, and 1.2 gives 120 with
            // a star.
            if(stat.fGoalPerc < 1)
            {
                yValsGoal.add(new BarEntry(i, stat.fGoalPerc * 100));
            }
            else
            {
                yValsGoal.add(new BarEntry(i, stat.fGoalPerc * 100, ctx.getResources().getDrawable(R.drawable.ic_star)));
            }
            i++;
        }

        // An existing set has its values swapped in place, and both the data and the chart are
        // notified so that ranges are recomputed.
        if (bc.getData() != null &&
                bc.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet)bc.getData().getDataSetByIndex(0);
            set1.setValues(yValsGoal);
            bc.getData().notifyDataChanged();
            bc.notifyDataSetChanged();
        } else {
            BarDataSet set1;

            set1 = new BarDataSet(yValsGoal, ctx.getString(R.string.histo_goal));

            set1.setDrawIcons(false);

            set1.setColor(Color.rgb(0, 200, 0));


            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);
            data.setValueTextSize(10f);
            // A width of 0.9 on x steps of 1 leaves a small gap between bars.
            data.setBarWidth(0.9f);

            bc.setData(data);
        }
        bc.invalidate();
    }

    /**
     * Builds count + 1 bars at x = 1 to count + 1, each with a random height in [0, range + 1).
     * For example, count 3 and range 9 give four bars at x 1 to 4, all lower than 10.
     */
    public static void updateData(BarChart bc, int count, float range) {

        float start = 1f;

        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

        for (int i = (int) start; i < start + count + 1; i++)
        {
            float mult = (range + 1);
            float val = (float) (Math.random() * mult);
            if (Math.random() * 100 < 25)
            {
                yVals1.add(new BarEntry(i, val));
            }
            else
                yVals1.add(new BarEntry(i, val));
        }

        BarDataSet set1;

        if (bc.getData() != null &&
                bc.getData().getDataSetCount() > 0) {
            set1 = (BarDataSet)bc.getData().getDataSetByIndex(0);
            set1.setValues(yVals1);
            bc.getData().notifyDataChanged();
            bc.notifyDataSetChanged();
        } else {
            set1 = new BarDataSet(yVals1, "The year 2017");

            set1.setDrawIcons(false);

            set1.setColor(Color.rgb(0, 200, 0));


            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);
            data.setValueTextSize(10f);
            data.setBarWidth(0.9f);

            bc.setData(data);
        }
        bc.invalidate();
    }


}
