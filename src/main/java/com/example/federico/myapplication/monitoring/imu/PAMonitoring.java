/*
 * Turns today's STEPS_MINUTES records from the "CACHE" SmallEvents store into two ratios: the
 * share of a capped window covered by records, and progress toward a 30-minute moderate or
 * 20-minute intense activity goal. updateValues schedules a query on a Handler and feeds the
 * records to getPaStatistics. It stores the results in the two fields, broadcasts them and pushes
 * them to the IMUService notification. getPaStatistics derives steps-per-minute intervals from
 * consecutive records, merges similar neighbours and sums only sustained bouts. getWeekPADAta runs
 * the same computation for each of the last seven days.
 */
package com.example.federico.myapplication.monitoring.imu;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.example.federico.myapplication.DateUtils;
import com.example.federico.myapplication.persistence.SmallEventDBEntry;
import com.example.federico.myapplication.persistence.SmallEvents;

import java.util.ArrayList;
import java.util.List;

public class PAMonitoring {
    private String TAG = "PAMonitoring";

    public static final String PA_DATA_AVAILABLE = "com.example.federico.PA_DATA_AVAILABLE";
    public final static String PERC_ACTIVE = "PERC_ACTIVE";
    public final static String PERC_GOAL = "PERC_GOAL";


    /**
     * Latest results of updateValues, read by the getters and by broadcastUpdate; both stay 0
     * until a run finishes.
     */
    protected float mActivePercentage = 0f;
    protected float mGoalPercentage = 0f;
    Context mContext = null;

    public PAMonitoring(Context ctx){
        mContext = ctx;
    }


    public void updateValues() {

        Log.d("TAG", "PAMonitoring starting thread");
        // Handler() binds to the calling thread's Looper, so updateValues must be called from a
        // thread that has one, and the query and computation run on that thread about 500 ms
        // later.
        Handler handler = new Handler();

        final Runnable r = new Runnable() {
            public void run() {
                SmallEvents cache = new SmallEvents(mContext,"CACHE");
                long startday = DateUtils.today_start();
                // Times are in seconds and records come oldest first; getPaStatistics relies on
                // this order.
                String select_query = "SELECT * FROM smallevents WHERE key='STEPS_MINUTES' and startdate > " + String.valueOf(startday) + " ORDER BY startdate";
                List<SmallEventDBEntry> events = cache.getEventsWithSelect(select_query);

                // With fewer than two records there is no pair to derive a rate from, so both
                // ratios are zeroed and broadcast, and the notification is left as it was.
                if (events.size() < 2)
                {
                    mActivePercentage = 0;
                    mGoalPercentage = 0;
                    broadcastUpdate(PA_DATA_AVAILABLE, mActivePercentage);
                    return;
                }
                // The window ends 15 s before now, but no later than 12 h after the first record
                // started; e.g. a first record at 08:00 and now at 22:00 give an end of 20:00.
                long now = System.currentTimeMillis() / 1000L - 15L;
                long twelvehoursactive = events.get(0).startdate + 12 * 3600;
                long end = Math.min(now, twelvehoursactive);
                PAStatistics stats = getPaStatistics(events, end);

                // Fields are set before broadcasting because broadcastUpdate reads mGoalPercentage
                // for PERC_GOAL.
                mActivePercentage = stats.fActivePerc;
                mGoalPercentage = stats.fGoalPerc;

                broadcastUpdate(PA_DATA_AVAILABLE, mActivePercentage);
                if (IMUService.getInstance() != null)
                {
                    IMUService.getInstance().updateNotification(mGoalPercentage, mActivePercentage);
                }
                Log.d(TAG, "Events:" + String.valueOf(events.size()) + " AP: " + String.valueOf(mActivePercentage));

            }
        };

        handler.postDelayed(r, 500);
    }

    @NonNull
    protected PAStatistics getPaStatistics(List<SmallEventDBEntry> events, long end) {
        PAStatistics stats;
        long total_time = end - events.get(0).startdate;
        long active_time = 0;

        List<SmallEventDBEntry> spms = new ArrayList<>();
        List<SmallEventDBEntry> merged = new ArrayList<>();
        SmallEventDBEntry last = null;
        for (SmallEventDBEntry ev : events)
        {
            // A zero-length record counts as 30 s, both in active_time and in its rewritten
            // enddate.
            long diff = ev.enddate - ev.startdate;
            if (diff == 0) diff = 30L;
            active_time += diff;
            if (last == null)
            {
                ev.enddate = ev.startdate + diff;
                last = ev;
            }
            else
            {
                // Each rate interval runs from the previous record's start to this record's start,
                // so the intervals in spms follow one another without gaps.
                SmallEventDBEntry spmev = new SmallEventDBEntry();
                spmev.startdate = last.startdate;
                spmev.enddate = ev.startdate;
                float dt = spmev.enddate - spmev.startdate;
                // A rate is computed only when this record starts within 30 s of the previous
                // one's end; otherwise the interval is idle ("0.0"). E.g. previous start 1000, end
                // 1030, value 100; this start 1060, value 190: gap 30, dt 60, rate (190-100)/60*60
                // = 90.
                if (ev.startdate - last.enddate <= 30)
                {
                    float spm = Integer.parseInt(ev.value);
                    spmev.value = String.valueOf((spm - Integer.parseInt(last.value)) / dt * 60);
                }
                else
                {
                    spmev.value = "0.0";
                }
                spms.add(spmev);
                ev.enddate = ev.startdate + diff;

                last = ev;
            }
        }

        SmallEventDBEntry last1 = null;
        // Folds neighbouring rate intervals together by extending last1 in place; an interval that
        // cannot be joined pushes last1 to merged and becomes the new last1.
        for (SmallEventDBEntry sev : spms)
        {
            if (last1 == null)
            {
                last1 = sev;
            }
            else
            {
                if (last1.enddate == sev.startdate )
                {
                    // Two idle intervals are joined without recomputing anything, so the value
                    // stays "0.0".
                    if ("0.0".equals(last1.value) && "0.0".equals(sev.value))
                    {
                        last1.enddate = sev.enddate;
                    }
                    else {
                        float lastspm = Float.parseFloat(last1.value);
                        float nowspm = Float.parseFloat(sev.value);
                        if (nowspm > 0 && lastspm > 0) {
                            float diffspm = Math.abs(nowspm - lastspm);
                            boolean bothModerate = false;
                            boolean bothIntense = false;
                            // Positive rates are joined only when they differ by less than 60 and
                            // both lie in (50,140) or both lie above 140; exactly 140 fits neither
                            // band.
                            if (lastspm < 140f && nowspm < 140f && lastspm > 50f && nowspm > 50f)
                                bothModerate = true;
                            else if (lastspm > 140f && nowspm > 140f)
                                bothIntense = true;
                            if (diffspm < 60 && (bothModerate || bothIntense)) {
                                float t1 = last1.enddate - last1.startdate;
                                float t2 = sev.enddate - sev.startdate;
                                // The joined rate is time-weighted; e.g. 100 spm over 60 s and 120
                                // spm over 30 s give (6000+3600)/90 ≈ 106.7 spm over 90 s.
                                float avgspm = ((lastspm * t1) + (nowspm * t2)) / (t1+t2);
                                last1.enddate = sev.enddate;
                                last1.value = String.valueOf(avgspm);
                            }
                            else
                            {
                                merged.add(last1);
                                last1 = sev;
                            }
                        }
                        else
                        {
                            merged.add(last1);
                            last1 = sev;
                        }
                    }
                }
                else
                {
                    merged.add(last1);
                    last1 = sev;
                }
            }
        }
        // The interval still open at the end is emitted too.
        if (last1 != null) merged.add(last1);
        Log.d(TAG, "MERGED iNTERVALS");

        // Only intervals longer than min_bout (570 s) count toward the goals; the goal totals are
        // in seconds.
        int min_bout = 19 * 30; // 9 minutes + 30 secs
        int tot_intense_activity = 0;
        int goal_intense_activity = 20 * 60;
        int tot_moderate_activity = 0;
        int goal_moderate_activity = 30 * 60;

        List<Integer> candidates = new ArrayList<>();
        List<SmallEventDBEntry> candidatesToMerge = new ArrayList<>();
        // Finds a 30 s dip (rate between 5 and 60) between two adjoining intervals faster than 90
        // spm. Each neighbour must be shorter than a bout, but the three together must reach 570
        // s. Such neighbours are added once each to candidatesToMerge so they can count despite
        // being short; the dip itself is not counted. With fewer than three merged entries nothing
        // is checked.
        for (int i = 1; i < merged.size()-1; i++)
        {
            SmallEventDBEntry preev = merged.get(i-1);
            SmallEventDBEntry curev = merged.get(i);
            SmallEventDBEntry nexev = merged.get(i+1);

            if (preev.enddate == curev.startdate && curev.enddate == nexev.startdate)
            {
                // consecutive
                float dt = curev.enddate - curev.startdate;
                float pdt = preev.enddate - preev.startdate;
                float ndt = nexev.enddate - nexev.startdate;
                if (dt == 30f && pdt < min_bout && ndt < min_bout)
                {
                    float pspm = Float.parseFloat(preev.value);
                    float cspm = Float.parseFloat(curev.value);
                    float nspm = Float.parseFloat(nexev.value);
                    if (nspm > 90f && pspm > 90f && cspm < 60f && cspm > 5f)
                    {
                        if (ndt + dt + pdt >= min_bout) {



                            if (!candidates.contains(i-1))
                            {
                                candidates.add(i-1);
                                candidatesToMerge.add(preev);
                            }
                            if (!candidates.contains(i+1))
                            {
                                candidates.add(i+1);
                                candidatesToMerge.add(nexev);
                            }
                            Log.d(TAG, "Candidate: " + cspm );
                        }
                    }
                }

            }

        }

        // Sustained intervals are binned by rate: (60,140) counts as moderate and (140,190) as
        // intense; any other rate, including 140 exactly, adds nothing.
        for (SmallEventDBEntry m : merged)
        {
            float dt = m.enddate - m.startdate;
            if (dt > min_bout)
            {
                float spm = Float.parseFloat(m.value);
                if (spm > 60f && spm < 140f)
                {
                    tot_moderate_activity += dt;
                }
                else if (spm > 140f && spm < 190f)
                {
                    tot_intense_activity += dt;
                }
            }
            Log.d(TAG, "Value: " + m.value + " SPM: " + "0.0" + " sec: " + String.valueOf(dt) + " : " + String.valueOf(m.startdate) + " - " + String.valueOf(m.enddate));
        }
        // Candidates skip the length check; each is shorter than min_bout, so none was already
        // counted by the previous loop.
        for (SmallEventDBEntry m : candidatesToMerge)
        {
            float dt = m.enddate - m.startdate;
            float spm = Float.parseFloat(m.value);
            if (spm > 60f && spm < 140f)
            {
                tot_moderate_activity += dt;
            }
            else if (spm > 140f && spm < 190f)
            {
                tot_intense_activity += dt;
            }
        }


        // E.g. 900 s moderate gives 0.5 and 600 s intense gives 0.5; the goal ratio takes the
        // larger value and can exceed 1.
        float intensePercentage = (float)tot_intense_activity / (float)goal_intense_activity;
        float moderatePercentage = (float)tot_moderate_activity / (float)goal_moderate_activity;
        float activePercentage = ((float)active_time) / ((float) total_time);
        stats = new PAStatistics();
        stats.fActivePerc = activePercentage;
        stats.fGoalPerc = moderatePercentage;
        if (intensePercentage > moderatePercentage) stats.fGoalPerc = intensePercentage;
        return stats;
    }

    /**
     * Inner non-static class, so each instance needs an enclosing PAMonitoring.
     */
    public class PAStatistics  {
        public float fActivePerc = 0;
        public float fGoalPerc = 0;
    };



    /**
     * Returns seven entries, with the oldest day first and today last. Each day is queried for 23
     * h from its start, keeping only records that lie fully inside. With more than three records,
     * those starting within 12 h of the first are scored with the end capped at now. Days with too
     * little data get zeros.
     */
    public List<PAStatistics> getWeekPADAta()
    {
        List<PAStatistics> stats = new ArrayList<>();
        long startWeek = DateUtils.today_start() - 6 * 24 * 60 * 60;
        long plus1day = 24 * 60 * 60;
        long startPointer = startWeek;
        for (int i = 0; i < 7; i++)
        {
            SmallEvents cache = new SmallEvents(mContext,"CACHE");
            long end = startPointer + 23*3600;
            String select_query = "SELECT * FROM smallevents WHERE key='STEPS_MINUTES' and startdate > " + String.valueOf(startPointer) + " and enddate < " + String.valueOf(end) + " ORDER BY startdate";
            List<SmallEventDBEntry> events = cache.getEventsWithSelect(select_query);
            PAStatistics stat = new PAStatistics();
            stat.fGoalPerc = 0;
            stat.fActivePerc = 0;
            if (events.size() > 3)
            {
                long firstACtivity = events.get(0).startdate;
                long endOfActiveDay = firstACtivity + 12*3600;
                List<SmallEventDBEntry> active_events = new ArrayList<>();
                for (SmallEventDBEntry e : events)
                {
                    if (e.startdate >= endOfActiveDay) break;
                    active_events.add(e);
                }
                long getNow = System.currentTimeMillis() / 1000L;
                endOfActiveDay = Math.min(endOfActiveDay, getNow);
                if (active_events.size() > 3) {
                    stat = getPaStatistics(active_events, endOfActiveDay);
                }
            }
            stats.add(stat);
            startPointer += plus1day;
        }
        return stats;
    }

    /**
     * PERC_ACTIVE carries the argument, while PERC_GOAL reads the current mGoalPercentage field.
     */
    private void broadcastUpdate(String action, float activePercentage) {
        final Intent intent = new Intent(action);

        intent.putExtra(PERC_ACTIVE, activePercentage);
        intent.putExtra(PERC_GOAL, mGoalPercentage);


        mContext.sendBroadcast(intent);
    }

    public float getActivePercentage() {
        return mActivePercentage;
    }
    public float getGoalPercentage() {
        return mGoalPercentage;
    }
}
