package com.example.federico.myapplication;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.example.federico.myapplication.monitoring.DataService;
import com.example.federico.myapplication.monitoring.GPSLocationListener;
import com.example.federico.myapplication.monitoring.imu.IMUService;
import com.example.federico.myapplication.monitoring.imu.SampleRateTimeReceiver;
import com.example.federico.myapplication.persistence.Settings;
import com.example.federico.myapplication.persistence.SmallEvents;
import com.example.federico.myapplication.persistence.UserDBEntry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlarmManager;

import aggregator.AggregatorStub;

/** Shared steps of the tests: Robolectric keeps the app's static fields from one test to the next. */
public final class TestSupport {

    public static void resetStatics() throws Exception {
        setField(GPSLocationListener.class, null, "instance", null);
        setField(IMUService.class, null, "instance", null);
        setField(DataService.class, null, "bStarted", false);
        SampleRateTimeReceiver.bUploading = false;
    }

    public static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Whether an alarm is set that broadcasts to the receiver. */
    public static boolean alarmFor(Context ctx, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return true;
        return false;
    }

    /** The class names of the services started since the last call, which it clears. */
    public static List<String> startedServices(Application app) {
        List<String> started = new ArrayList<>();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null)
            started.add(service.getComponent().getClassName());
        return started;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: AsyncTasks post their results to it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(10);
            idle();
        }
    }

    /** A user in the CACHE database, as LoginActivity leaves it. */
    public static void storeUser(Context ctx, String email, String password, String id, String token) {
        UserDBEntry user = new UserDBEntry(ctx);
        user.eMail = email;
        user.password = password;
        user.aggregatorID = id;
        user.token = token;
        user.expire = String.valueOf(System.currentTimeMillis() + 3600000);
        user.login();
    }

    /** Puts the local time at about 15:00, so that today's windows from 04:00 on lie before now. */
    public static void afternoon() {
        int offset = 15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 14 ? offset - 24 : offset)));
    }

    /** Consecutive 30 s STEPS_MINUTES windows as IMUService stores them: the value is the day's running total. */
    public static void walk(Context ctx, long start, int windows, int stepsPerWindow) {
        SmallEvents cache = new SmallEvents(ctx, "CACHE");
        for (int i = 0; i < windows; i++)
            cache.newEvent("STEPS_MINUTES", String.valueOf((i + 1) * stepsPerWindow), "", start + 30 * i, start + 30 * (i + 1));
    }

    public static void pointAt(Context ctx, AggregatorStub stub) {
        new Settings(ctx).newSetting("AG_ENTRY_POINT", stub.getBaseUrl(), "");
    }
}
