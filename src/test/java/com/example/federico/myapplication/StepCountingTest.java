/*
 * Feeds synthetic accelerometer samples through Robolectric's shadow SensorManager to a started
 * IMUService and checks what its step counting leaves behind: today's total in Settings under
 * "S_T_" plus the date, STEPS_MINUTES events in the CACHE database and the wake lock it holds. It
 * also checks the figures PAMonitoring passes on to the home screen's charts, goal star and
 * notification. Every test starts from statics reset by TestSupport and a default time zone
 * shifted to mid-afternoon, which tearDown undoes. The window helper ends a 30 s window on demand
 * by backdating the service's mtimestart field before one last sample.
 */
package com.example.federico.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.federico.myapplication.monitoring.imu.IMUService;
import com.example.federico.myapplication.monitoring.imu.PAMonitoring;
import com.example.federico.myapplication.persistence.Settings;
import com.example.federico.myapplication.persistence.SmallEventDBEntry;
import com.example.federico.myapplication.persistence.SmallEvents;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

/** IMUService's step counting, PAMonitoring's figures, the home screen's live figures and the notification. */
@RunWith(RobolectricTestRunner.class)
public class StepCountingTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private SensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        TestSupport.afternoon();
        sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        // Passing null restores the JVM's own default zone, undoing the shift made by afternoon()
        // so it doesn't carry into later tests.
        TimeZone.setDefault(null);
    }

    private IMUService startImu() {
        return Robolectric.buildService(IMUService.class).create().startCommand(0, 1).get();
    }

    private void sample(double x, double y, double z) {
        // Robolectric hands the event straight to every listener registered on the shadow manager,
        // so each call is one sample the service sees at once.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{(float) x, (float) y, (float) z}).build());
    }

    /** 30 s at 50 samples a second of a magnitude swinging by amplitude g about 1 g at 1.8 Hz, then the closing sample. */
    private void window(IMUService imu, double amplitude) throws Exception {
        // 1500 samples are 30 s at 50 Hz; at 1.8 Hz the magnitude goes through 54 swings between 1
        // - amplitude and 1 + amplitude times standard gravity.
        for (int i = 0; i < 1500; i++)
            sample(0, 0, 9.80665 * (1 + amplitude * Math.sin(2 * Math.PI * 1.8 * i / 50.0)));
        // Moving the start 31 s into the past makes the next sample close the window, which is why
        // the stored event spans about 31 s.
        TestSupport.setField(IMUService.class, imu, "mtimestart", System.currentTimeMillis() - 31000);
        sample(0, 0, 9.80665);
        // Gives work the service posted to the main looper 20 ms to run before the test reads the
        // results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private String todaysSteps() {
        // value1 of that setting holds the running total as a decimal string.
        return new Settings(ctx).getSettingFromKey("S_T_" + DateUtils.today()).value1;
    }

    @Test
    public void imuServiceListensHoldsItsWakeLockAndTheHomeScreenShowsOk() {
        IMUService imu = startImu();
        assertTrue(shadowOf(sensors).hasListener(imu, accelerometer));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One sample after the activity is up is enough for the status label to read OK once the
        // looper is idled.
        sample(0.5, 0, 9.8);
        TestSupport.idle();
        assertEquals("OK", ((TextView) home.findViewById(R.id.lbStatus)).getText().toString());
    }

    @Test
    public void aRepeatedStartCommandReleasesTheOldWakeLockAndCountingGoesOn() throws Exception {
        IMUService imu = startImu();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // Backdated before the restart, so a window is already overdue when counting resumes.
        TestSupport.setField(IMUService.class, imu, "mtimestart", System.currentTimeMillis() - 31000);
        // A second start with a null intent and start id 2 must release the first wake lock and
        // take a new one.
        imu.onStartCommand(null, 0, 2);
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        sample(0, 0, 9.8);
        sample(0, 0, 9.8);
        // One of the two samples stays in the queue, as the backdated start makes the first close
        // a window.
        assertEquals(1, imu.queue.size());
    }

    @Test
    public void aWalkingWindowAddsItsStepsToTodaysTotal() throws Exception {
        new Settings(ctx).newSetting("S_T_" + DateUtils.today(), "100", "");
        IMUService imu = startImu();
        window(imu, 0.3);

        int total = Integer.parseInt(todaysSteps());
        // Starting from 100, the 54 swings of the window may add between 50 and 56 steps.
        assertTrue("total " + total, total >= 150 && total <= 156);
        List<SmallEventDBEntry> events = new SmallEvents(ctx, "CACHE").getSettingFromKey("STEPS_MINUTES");
        assertEquals(1, events.size());
        // The event's value is the day's running total, not the window's own count.
        assertEquals(String.valueOf(total), events.get(0).value);
        assertEquals(31, events.get(0).enddate - events.get(0).startdate, 1);
        assertNotNull(new Settings(ctx).getSettingFromKey("last.imu.service.run"));
    }

    @Test
    public void aStillWindowOrAHighSensitivityAddsNothing() throws Exception {
        new Settings(ctx).newSetting("S_T_" + DateUtils.today(), "100", "");
        IMUService imu = startImu();
        // A swing of only 0.02 g must leave the total at 100.
        window(imu, 0.02);
        assertEquals("100", todaysSteps());

        // With the sensitivity setting at 0.5, even the 0.3 g swing that counts steps at the
        // default adds none, and no STEPS_MINUTES event is written at all.
        new Settings(ctx).newSetting(SettingActivity.STEP_COUNTER_SENSITIVITY, "0.5", "");
        window(imu, 0.3);
        assertEquals("100", todaysSteps());
        assertNull(new SmallEvents(ctx, "CACHE").getSettingFromKey("STEPS_MINUTES"));
    }

    @Test
    public void activityFiguresReachThePiesTheStarAndTheNotification() {
        startImu();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        long now = System.currentTimeMillis() / 1000;
        // 62 windows of 50 steps end 60 s before now: their 61 gaps at 100 steps a minute give
        // 1830 s, 102% of the 1800 s goal, which the goal pie shows capped at 1.
        TestSupport.walk(ctx, now - 62 * 30 - 60, 62, 50);

        new PAMonitoring(ctx).updateValues();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        PieDataSet goal = ((PieChart) home.findViewById(R.id.pcGoalAchieved)).getData().getDataSet();
        assertEquals(1.0f, goal.getEntryForIndex(0).getY(), 0f);
        assertEquals(0.98f, ((PieChart) home.findViewById(R.id.pcActiveSedentary)).getData().getDataSet().getEntryForIndex(0).getY(), 1e-6);
        assertNotNull(((ImageView) home.findViewById(R.id.ivGoalReached)).getDrawable());
        Notification notification = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Active: 98% - Goal 102%", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A PA_DATA_AVAILABLE broadcast with a goal fraction under 1 must clear the goal star and
        // put 0.5 in the goal pie's second entry.
        ctx.sendBroadcast(new Intent(PAMonitoring.PA_DATA_AVAILABLE).putExtra(PAMonitoring.PERC_ACTIVE, 0.3f).putExtra(PAMonitoring.PERC_GOAL, 0.5f));
        TestSupport.idle();
        assertNull(((ImageView) home.findViewById(R.id.ivGoalReached)).getDrawable());
        assertEquals(0.5f, ((PieChart) home.findViewById(R.id.pcGoalAchieved)).getData().getDataSet().getEntryForIndex(1).getY(), 1e-6);
    }

    @Test
    public void weekBarsHoldSevenDaysOldestFirst() {
        long now = System.currentTimeMillis() / 1000;
        // Today gets 40 windows ending 60 s before now and two days back gets 62 windows from
        // 06:00; nothing is stored for yesterday.
        TestSupport.walk(ctx, now - 40 * 30 - 60, 40, 50);
        TestSupport.walk(ctx, DateUtils.today_start() - 2 * 86400 + 6 * 3600, 62, 50);

        // Index 6 is today and 0 six days back: two days ago gets 61 gaps, 1830 s, and today 39
        // gaps, 1170 s, each over the 1800 s goal.
        List<PAMonitoring.PAStatistics> week = new PAMonitoring(ctx).getWeekPADAta();
        assertEquals(7, week.size());
        assertEquals(1830f / 1800f, week.get(4).fGoalPerc, 1e-6);
        assertEquals(1170f / 1800f, week.get(6).fGoalPerc, 1e-6);
        assertEquals(0f, week.get(5).fGoalPerc, 0f);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        BarChart chart = home.findViewById(R.id.bcLastWeek);
        IBarDataSet bars = chart.getData().getDataSetByIndex(0);
        assertEquals(7, bars.getEntryCount());
        assertEquals(7f, bars.getEntryForIndex(6).getX(), 0f);
        // Bars are numbered 1 to 7 and their height is the goal fraction in percent: 1170 / 1800 ×
        // 100 = 65.
        assertEquals(1170f / 18f, bars.getEntryForIndex(6).getY(), 1e-4);

        shadowOf(chart).clearWasInvalidated();
        WeekGoalHistogram.updateWeekData(chart, ctx);
        assertTrue(shadowOf(chart).wasInvalidated());
    }

    @Test
    public void updateDataFillsCountPlusOneBarsWithinTheRange() {
        BarChart chart = new BarChart(ctx, null);
        // A count of 6 yields 7 bars, numbered from 1; each height is only checked to lie from 0
        // up to just above the range of 50.
        WeekGoalHistogram.updateData(chart, 6, 50f);
        IBarDataSet bars = chart.getData().getDataSetByIndex(0);
        assertEquals(7, bars.getEntryCount());
        for (int i = 0; i < 7; i++) {
            assertEquals(i + 1f, bars.getEntryForIndex(i).getX(), 0f);
            assertTrue(bars.getEntryForIndex(i).getY() >= 0f && bars.getEntryForIndex(i).getY() < 51f);
        }
    }

    @Test
    public void theNotificationOpensTheHomeScreen() {
        startImu();
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // Starting the service posts the notification; its channel must exist and its content
        // intent must open MainActivity.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(home.isNotificationVisible());
    }
}
