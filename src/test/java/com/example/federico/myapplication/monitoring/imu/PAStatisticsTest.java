/*
 * Builds STEPS_MINUTES-style entries in memory and passes them to PAMonitoring.getPaStatistics
 * with the test's clock as the end time. walk and pause return the test itself so they chain, the
 * clock and running total carry over between calls, and tests clear events between cases.
 */
package com.example.federico.myapplication.monitoring.imu;

import static org.junit.Assert.assertEquals;

import com.example.federico.myapplication.persistence.SmallEventDBEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** PAMonitoring.getPaStatistics: rates between windows, merged intervals, bouts, bands, dips and the goal. */
@RunWith(RobolectricTestRunner.class)
public class PAStatisticsTest {
    private final PAMonitoring pam = new PAMonitoring(RuntimeEnvironment.getApplication());
    private final List<SmallEventDBEntry> events = new ArrayList<>();
    private long time = 1000;
    private int total = 0;

    /** Windows of 30 s back to back, each adding steps to the running total: 50 steps is 100 spm. */
    private PAStatisticsTest walk(int windows, int steps) {
        for (int i = 0; i < windows; i++) {
            total += steps;
            SmallEventDBEntry e = new SmallEventDBEntry();
            e.startdate = time;
            e.enddate = time + 30;
            e.value = String.valueOf(total);
            events.add(e);
            time += 30;
        }
        return this;
    }

    private PAStatisticsTest pause(int seconds) {
        time += seconds;
        return this;
    }

    private PAMonitoring.PAStatistics stats() {
        return pam.getPaStatistics(events, time);
    }

    @Test
    public void onlyBoutsOverNineAndAHalfMinutesCount() {
        assertEquals(0f, walk(20, 50).stats().fGoalPerc, 0f);
        // 20 windows make 19 gaps, 570 s, which is not over nine and a half minutes; one more
        // window makes 600 s, a third of the 1800 s goal.
        assertEquals(600f / 1800f, walk(1, 50).stats().fGoalPerc, 1e-6);
    }

    @Test
    public void anIdleGapSplitsABoutAndCountsAsInactiveTime() {
        PAMonitoring.PAStatistics stats = walk(11, 50).pause(120).walk(11, 50).stats();
        assertEquals(0f, stats.fGoalPerc, 0f);
        // Each 300 s part is too short for a bout, and 660 of the 780 s from the first window to
        // the end time are active: the 120 s gap is not.
        assertEquals(660f / 780f, stats.fActivePerc, 1e-6);
    }

    @Test
    public void moderateAndIntenseBandsAndTheGoalIsTheLargerFraction() {
        // 80 steps a window is 160 spm; its 40 gaps, 1200 s, reach the 1200 s intense goal.
        assertEquals(1200f / 1200f, walk(41, 80).stats().fGoalPerc, 1e-6);
        events.clear();
        // 100 spm then 150 spm: under 60 apart, but in different bands, so two bouts.
        PAMonitoring.PAStatistics stats = walk(21, 50).walk(21, 75).stats();
        // The 75-step part's 21 gaps include the one joining the parts, hence 630 s.
        assertEquals(Math.max(600f / 1800f, 630f / 1200f), stats.fGoalPerc, 1e-6);
        events.clear();
        // 100 steps a window, 200 spm, falls in neither band.
        assertEquals(0f, walk(30, 100).stats().fGoalPerc, 0f);
    }

    @Test
    public void aShortDipBetweenTwoShortBoutsJoinsThemButAStopDoesNot() {
        // 15 steps in a window is 30 spm: the two 300 s runs join into one 600 s bout without
        // counting the dip, while a single step is a stop.
        assertEquals(600f / 1800f, walk(11, 50).walk(1, 15).walk(10, 50).stats().fGoalPerc, 1e-6);
        events.clear();
        total = 0;
        assertEquals(0f, walk(11, 50).walk(1, 1).walk(10, 50).stats().fGoalPerc, 0f);
    }
}
