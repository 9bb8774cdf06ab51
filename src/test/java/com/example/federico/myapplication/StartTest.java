/*
 * Starts the app as the launcher would, using the launch intent from the package manager. It
 * checks that the login form appears, that a stored user skips straight to the home screen, and
 * what the home screen shows: the date, today's steps, the status and the pie and bar charts.
 * setUp calls TestSupport.resetStatics() so each test starts without a stored user.
 */
package com.example.federico.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.example.federico.myapplication.persistence.Settings;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;

/** The app as Robolectric starts it: the manifest's launcher activity, then the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    /**
     * Fails unless the manifest's launcher activity is LoginActivity, then builds the activity
     * with that same intent so it gets what a real launch passes.
     */
    private LoginActivity launch() {
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherShowsTheLoginForm() {
        LoginActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.etEmail));
        assertNotNull(activity.findViewById(R.id.etPassword));
        assertFalse(activity.isFinishing());
        // Opening the login screen saves the default aggregator entry point under AG_ENTRY_POINT.
        assertEquals("https://aggregator.example/api", new Settings(ctx).getSettingFromKey("AG_ENTRY_POINT").value1);
    }

    @Test
    public void aLoggedInUserGoesStraightToTheHomeScreen() {
        // With a stored user, the login screen opens MainActivity and finishes itself at once.
        TestSupport.storeUser(ctx, "ann@example.org", "pw", "1", "t");
        LoginActivity activity = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeScreenShowsDateStepsPiesAndWeekBars() {
        // Today's steps are read from the setting named "S_T_" followed by DateUtils.today().
        new Settings(ctx).newSetting("S_T_" + DateUtils.today(), "1234", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Calendar c = Calendar.getInstance();
        // The expected label is built in the default locale: short weekday, day, short month and
        // year, such as "Mon, 14 Dec 2026" in English.
        String date = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) + ", " + c.get(Calendar.DAY_OF_MONTH)
                + " " + c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + c.get(Calendar.YEAR);
        assertEquals(date, ((TextView) activity.findViewById(R.id.tvDesc)).getText().toString());
        assertEquals("Steps today: 1234", ((TextView) activity.findViewById(R.id.label1)).getText().toString());
        assertEquals("OFF", ((TextView) activity.findViewById(R.id.lbStatus)).getText().toString());
        // Each pie has two slices, and the week chart has seven bars.
        assertEquals(2, ((PieChart) activity.findViewById(R.id.pcActiveSedentary)).getData().getDataSet().getEntryCount());
        assertEquals(2, ((PieChart) activity.findViewById(R.id.pcGoalAchieved)).getData().getDataSet().getEntryCount());
        assertEquals(7, ((BarChart) activity.findViewById(R.id.bcLastWeek)).getData().getDataSetByIndex(0).getEntryCount());
    }
}
