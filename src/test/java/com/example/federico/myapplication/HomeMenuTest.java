/*
 * Drives MainActivity and SettingActivity under Robolectric through the menu items, the info
 * buttons and the checks on start-up. Each test then asserts on the state left behind: user and
 * cache databases, scheduled alarms, started or stopped services and started activities. setUp
 * calls TestSupport.resetStatics() before every test so results don't depend on test order. The
 * buttons() and clickDialogButton() helpers find the home screen's Buttons and press a button on
 * the latest AlertDialog.
 */
package com.example.federico.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.example.federico.myapplication.monitoring.DataService;
import com.example.federico.myapplication.monitoring.DataServiceAlarmReceiver;
import com.example.federico.myapplication.monitoring.WiFiListenerService;
import com.example.federico.myapplication.monitoring.imu.IMUService;
import com.example.federico.myapplication.monitoring.imu.SampleRateTimeReceiver;
import com.example.federico.myapplication.persistence.Settings;
import com.example.federico.myapplication.persistence.SmallEvents;
import com.example.federico.myapplication.persistence.UserDBEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The home screen's menu, info dialogs and on-resume checks, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {
    /**
     * The Robolectric application context; Settings and SmallEvents opened through it reach the
     * same stores the activities use.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    /**
     * Depth-first walk that collects every Button in the tree in child order, so found's order
     * follows the layout.
     */
    private static void buttons(View view, List<Button> found) {
        if (view instanceof Button)
            found.add((Button) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                buttons(((ViewGroup) view).getChildAt(i), found);
    }

    /**
     * which is a DialogInterface.BUTTON_* constant. TestSupport.idle() then runs, so the
     * assertions see what the click caused.
     */
    private void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        TestSupport.idle();
    }

    @Test
    public void logoutAsksThenDropsTheCacheTheUserTheAlarmAndTheService() {
        TestSupport.storeUser(ctx, "ann@example.org", "pw", "1", "t");
        // setup() runs create, start and resume, so the start-up work, including scheduling the
        // data alarm checked below, has already happened.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Seeds one cache event so the logout can be seen to clear it.
        SmallEvents cache = new SmallEvents(ctx, "CACHE");
        cache.newEvent("LABEL", "SCREEN_ON", "", System.currentTimeMillis() / 1000, System.currentTimeMillis() / 1000);
        assertTrue(TestSupport.alarmFor(ctx, DataServiceAlarmReceiver.class));

        shadowOf(home).clickMenuItem(R.id.itLogout);
        assertEquals("Are you sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Saying no leaves everything as it was: the user is still logged in and the home screen
        // stays open.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new UserDBEntry(ctx).isLoggedIn());
        assertFalse(home.isFinishing());

        shadowOf(home).clickMenuItem(R.id.itLogout);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // getSettingFromKey returns null once the logout has emptied the cache.
        assertNull(cache.getSettingFromKey("LABEL"));
        // The cache still takes new events after logout, and marking the only pending event with 0
        // leaves no pending events.
        cache.newEvent("LABEL", "SCREEN_ON", "", 100, 160);
        cache.setEventPending(cache.getPendingEvents().get(0).id, 0);
        assertTrue(cache.getPendingEvents().isEmpty());
        assertFalse(new UserDBEntry(ctx).isLoggedIn());
        assertFalse(TestSupport.alarmFor(ctx, DataServiceAlarmReceiver.class));
        // Logout stops IMUService, opens LoginActivity and finishes the home screen.
        assertEquals(IMUService.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void testItemStopsARunningImuServiceAndStartsAStoppedOne() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Forgets the services started during setup, so only the menu click's start is counted.
        shadowOf(ctx).clearStartedServices();
        shadowOf(home).clickMenuItem(R.id.itTest);
        assertEquals(List.of(IMUService.class.getName()), TestSupport.startedServices(ctx));

        // Makes the ActivityManager report IMUService as running, so the second click takes the
        // stop branch instead of the start branch.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(ctx, IMUService.class);
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        shadowOf(home).clickMenuItem(R.id.itTest);
        assertEquals(IMUService.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void onlyTheSavedSettingsPasswordOpensTheSettingsScreen() {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Calendar c = Calendar.getInstance();
        // Code derived from today's month and year; Calendar.MONTH is zero-based, hence the +1.
        // For March 2026 it is (3 + 2026) * 327 % 9999 = 3549. Typing it must not open settings.
        String monthYearCode = String.valueOf((c.get(Calendar.MONTH) + 1 + c.get(Calendar.YEAR)) * 327 % 9999);
        // A wrong password and the month/year code only close the dialog.
        for (String typed : new String[]{"wrong", monthYearCode}) {
            typeSettingsPassword(home, typed);
            // The typed text is the assertion message, so a failure names the input that opened
            // settings.
            assertNull(typed, shadowOf(home).getNextStartedActivity());
        }
        // The password saved on start opens SettingActivity.
        typeSettingsPassword(home, "ADMIN_PASSWORD_PLACEHOLDER");
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens the password dialog from the menu, types into it and confirms. The dialog's view must
     * itself be the EditText, or the cast fails. The dialog has to close whatever was typed.
     */
    private void typeSettingsPassword(MainActivity home, String typed) {
        shadowOf(home).clickMenuItem(R.id.itSettings);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsStoreSensitivityAndWakeLock() {
        // The first opening writes the defaults to Settings as strings: sensitivity "0.05" and
        // wake lock "TRUE".
        SettingActivity first = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Settings st = new Settings(ctx);
        assertEquals("0.05", st.getSettingFromKey(SettingActivity.STEP_COUNTER_SENSITIVITY).value1);
        assertEquals("Step Counter Sensitivity 0.05", ((TextView) first.findViewById(R.id.tvSensitivity)).getText().toString());
        assertTrue(((Switch) first.findViewById(R.id.swWakeLock)).isChecked());
        assertEquals("TRUE", st.getSettingFromKey(SettingActivity.WAKE_LOCK_ENABLED).value1);

        SeekBar bar = first.findViewById(R.id.sbStepCounterSensitivity);
        // Progress 3 is saved as 3 * 0.05 = 0.15. The test calls onStopTrackingTouch itself, as
        // the end of a drag would, to trigger the save.
        bar.setProgress(3);
        first.onStopTrackingTouch(bar);
        assertEquals(0.15f, Float.parseFloat(st.getSettingFromKey(SettingActivity.STEP_COUNTER_SENSITIVITY).value1), 1e-6);
        ((Switch) first.findViewById(R.id.swWakeLock)).setChecked(false);
        assertEquals("FALSE", st.getSettingFromKey(SettingActivity.WAKE_LOCK_ENABLED).value1);

        // The reverse mapping on reopening: the stored 0.25 / 0.05 gives progress 5, and the
        // stored "FALSE" turns the switch off.
        st.newSetting(SettingActivity.STEP_COUNTER_SENSITIVITY, "0.25", "");
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(5, ((SeekBar) again.findViewById(R.id.sbStepCounterSensitivity)).getProgress());
        assertFalse(((Switch) again.findViewById(R.id.swWakeLock)).isChecked());
    }

    @Test
    public void dataServiceRetakesTheImuWakeLockOnlyWhenTheSettingAllows() {
        SensorManager sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // Gives the shadow SensorManager an accelerometer for IMUService to use.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        IMUService imu = Robolectric.buildService(IMUService.class).create().startCommand(0, 1).get();
        DataService data = Robolectric.buildService(DataService.class).create().get();

        // Drops the lock first, so each onHandleIntent run shows whether DataService takes it
        // back.
        imu.releaseWakeLock();
        new Settings(ctx).newSetting(SettingActivity.WAKE_LOCK_ENABLED, "FALSE", "");
        // Called directly on the test thread, with an empty Intent.
        data.onHandleIntent(new Intent());
        assertFalse(imu.isLockAcquired());

        new Settings(ctx).newSetting(SettingActivity.WAKE_LOCK_ENABLED, "TRUE", "");
        data.onHandleIntent(new Intent());
        assertTrue(imu.isLockAcquired());
    }

    @Test
    public void infoButtonsOpenTheirDialogs() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Button> found = new ArrayList<>();
        // Walks from the root view so that Buttons anywhere in the layout are found. The test
        // relies on the first two Buttons in layout order being the two info buttons.
        buttons(home.findViewById(R.id.label1).getRootView(), found);
        found.get(0).performClick();
        found.get(1).performClick();
        // DialogFragment.show commits its fragment transaction later, so the looper must run
        // before findFragmentByTag can see the fragments.
        TestSupport.idle();

        // The fragments are looked up by tag, so it doesn't matter which button opened which
        // dialog.
        DialogFragment active = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("ActiveInfoFragment");
        DialogFragment goal = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("GoalInfoFragment");
        assertEquals(ctx.getString(R.string.active_info), shadowOf((AlertDialog) active.getDialog()).getMessage());
        assertEquals(ctx.getString(R.string.goal_info), shadowOf((AlertDialog) goal.getDialog()).getMessage());
    }

    @Test
    public void aStaleResumeRestartsServicesAndAlarmsAndPrunesOldEvents() {
        Settings st = new Settings(ctx);
        // Times are in milliseconds. Runs 6 and 8 minutes old must cause a restart, while
        // aRecentRunRestartsNothing shows that runs 4 and 6 minutes old must not.
        st.newSetting("last.service.run", String.valueOf(System.currentTimeMillis() - 6 * 60000), "");
        st.newSetting("last.imu.service.run", String.valueOf(System.currentTimeMillis() - 8 * 60000), "");
        SmallEvents cache = new SmallEvents(ctx, "CACHE");
        // A 31-day-old event and a 29-day-old event: the start-up pruning must drop the first and
        // keep the second.
        cache.newEvent("LABEL", "old", "", DateUtils.nDaysAgo(31), DateUtils.nDaysAgo(31));
        cache.newEvent("LABEL", "recent", "", DateUtils.nDaysAgo(29), DateUtils.nDaysAgo(29));

        Robolectric.buildActivity(MainActivity.class).setup();
        // The restart is recorded in the cache as a MISSING_DATA event.
        assertEquals("SERVICE RESTART", cache.getSettingFromKey("MISSING_DATA").get(0).value);
        assertTrue(TestSupport.alarmFor(ctx, DataServiceAlarmReceiver.class));
        assertTrue(TestSupport.alarmFor(ctx, SampleRateTimeReceiver.class));
        assertTrue(TestSupport.startedServices(ctx).containsAll(List.of(WiFiListenerService.class.getName(), IMUService.class.getName())));
        assertEquals(1, cache.getSettingFromKey("LABEL").size());
        assertEquals("recent", cache.getSettingFromKey("LABEL").get(0).value);
    }

    @Test
    public void aRecentRunRestartsNothing() {
        Settings st = new Settings(ctx);
        st.newSetting("last.service.run", String.valueOf(System.currentTimeMillis() - 4 * 60000), "");
        st.newSetting("last.imu.service.run", String.valueOf(System.currentTimeMillis() - 6 * 60000), "");

        Robolectric.buildActivity(MainActivity.class).setup();
        // getSettingFromKey gives null, not an empty list, when no event has the key.
        assertNull(new SmallEvents(ctx, "CACHE").getSettingFromKey("MISSING_DATA"));
        assertFalse(TestSupport.alarmFor(ctx, DataServiceAlarmReceiver.class));
        assertFalse(TestSupport.alarmFor(ctx, SampleRateTimeReceiver.class));
    }
}
