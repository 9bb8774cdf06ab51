/*
 * Shows today's activity dashboard: a pie of active against inactive share, a pie of progress
 * toward today's goal, a weekly bar chart, today's step count and the date. onCreate builds the
 * charts with zero values and seeds stored settings. onResume starts location updates, restarts
 * the background services whose stored last-run times are stale, reads today's step total and
 * registers a receiver for two broadcast actions. The receiver redraws the pies from fractions
 * carried in PA_DATA_AVAILABLE intents and marks accelerometer activity, which a check one second
 * after resume reads. onPause unregisters that receiver, so each resume must register it again.
 */
package com.example.federico.myapplication;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.federico.myapplication.monitoring.DataService;
import com.example.federico.myapplication.monitoring.GPSLocationListener;
import com.example.federico.myapplication.monitoring.WiFiListenerService;
import com.example.federico.myapplication.monitoring.imu.IMUService;
import com.example.federico.myapplication.monitoring.imu.PAMonitoring;
import com.example.federico.myapplication.monitoring.imu.SampleRateTimeReceiver;
import com.example.federico.myapplication.persistence.Settings;
import com.example.federico.myapplication.persistence.SettingsDBEntry;
import com.example.federico.myapplication.persistence.SmallEvents;
import com.example.federico.myapplication.persistence.UserDBEntry;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MainActivity extends AppCompatActivity  {

    private TextView tv1;
    private TextView tvStatus;

    private TextView tvDesc;
    /**
     * Request code sent with the fine-location permission request in onResume.
     */
    private static int MY_LOCATION_PERMISSION = 123;
    /**
     * Request code that isNotificationVisible uses to look up a PendingIntent for this activity.
     */
    public static int VIRTUAL_COACH_NOTIFICATION_ID = 1240;
    /**
     * Reset to false on each resume and set true by an ACC_DATA_AVAILABLE broadcast; the runnable
     * posted in onResume reads it one second later.
     */
    protected boolean bAccDataRunning;
    private BarChart mBarChartLastWeek;


    private PieChart mActivePieChart;
    private PieChart mGoalAchievedChart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        tv1 = findViewById(R.id.label1);
        tv1.setText("");

        tvStatus = findViewById(R.id.lbStatus);

        tvDesc = findViewById(R.id.tvDesc);

        mActivePieChart = findViewById(R.id.pcActiveSedentary);
        mGoalAchievedChart = findViewById(R.id.pcGoalAchieved);
        mBarChartLastWeek = findViewById(R.id.bcLastWeek);

        // Sets up the weekly chart once; onResume and the receiver refill it later through
        // updateWeekData.
        WeekGoalHistogram.initBarChart(mBarChartLastWeek,getApplicationContext());

        // Must run after both pie fields are assigned above, since it configures and fills them.
        initPieChart();

        // Label is the short weekday name, a comma, the day of month, the short month name and the
        // year, in the default locale; onResume rebuilds it so it follows a change of day.
        Calendar          c                    = new GregorianCalendar();
        String            date_formatted;


        date_formatted = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        date_formatted += (", " + c.get(Calendar.DAY_OF_MONTH ));
        date_formatted += (" "  + c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
        date_formatted += (" "  + c.get(Calendar.YEAR));
        tvDesc.setText(date_formatted);


        Settings st = new Settings(this);
        // Seeded with "TRUE" only when no entry exists, so a value written later is kept.
        SettingsDBEntry sdbe = st.getSettingFromKey("STEP_COUNTER_MISSING");
        if (sdbe == null) {
            st.newSetting("STEP_COUNTER_MISSING", "TRUE","");
        }
        // This is the password the settings dialog checks; it is seeded only when absent, so a
        // changed password survives restarts.
        if (st.getSettingFromKey(Settings.Keys.SETTINGS_PASSWORD) == null) {
            st.newSetting(Settings.Keys.SETTINGS_PASSWORD, "ADMIN_PASSWORD_PLACEHOLDER","");
        }
        tvStatus.setText("OFF");


        // Always overwrite the backend entry point
        SettingsDBEntry sr = st.getSettingFromKey("AG_ENTRY_POINT");
        // The fetched entry only carries the value into newSetting; whether it existed does not
        // change what is written.
        if (sr == null){
            sr = new SettingsDBEntry();
        }
        sr.key = "AG_ENTRY_POINT";
        sr.value1 = "https://activity-backend.example/api";
        st.newSetting("AG_ENTRY_POINT",sr.value1,"");



    }

    /**
     * Configures both pies mostly alike: percent values, a 30 hole with a 33 transparent ring, no
     * rotation or tap highlight and hidden legends. They differ in that the active pie starts at
     * 180 degrees, has a transparent hole and draws center text. Both get zero data and then a 500
     * ms linear spin from 0 to 270 degrees.
     */
    private void initPieChart() {
        mActivePieChart.setUsePercentValues(true);
        mGoalAchievedChart.setUsePercentValues(true);
        mActivePieChart.getDescription().setEnabled(false);
        mGoalAchievedChart.getDescription().setEnabled(false);

        mActivePieChart.setDrawHoleEnabled(true);
        mGoalAchievedChart.setDrawHoleEnabled(true);

        mActivePieChart.setHoleColor(Color.TRANSPARENT);
        mActivePieChart.setHoleRadius(30f);

        mActivePieChart.setTransparentCircleRadius(33f);

        mGoalAchievedChart.setHoleRadius(30f);
        mGoalAchievedChart.setTransparentCircleRadius(33f);

        mActivePieChart.setDrawCenterText(true);
        mGoalAchievedChart.setDrawCenterText(false);



        mActivePieChart.setRotationAngle(180);
        mGoalAchievedChart.setRotationAngle(0);

        mActivePieChart.setRotationEnabled(false);
        mGoalAchievedChart.setRotationEnabled(false);

        mActivePieChart.setHighlightPerTapEnabled(false);
        mGoalAchievedChart.setHighlightPerTapEnabled(false);

        // Zero gives a 0 slice and a full remainder on each pie until a PA_DATA_AVAILABLE
        // broadcast brings real values.
        setData(0.0f);
        setGoalData(0.0f);

        mActivePieChart.spin(500, 0, 270, Easing.EasingOption.Linear);
        mGoalAchievedChart.spin(500, 0, 270, Easing.EasingOption.Linear);

        Legend l = mActivePieChart.getLegend();
        l.setEnabled(false);

        Legend l2 = mGoalAchievedChart.getLegend();
        l2.setEnabled(false);

    }


    /**
     * activePerc is a fraction from 0 to 1 and becomes two slices, active in green and the
     * remainder in red; with percent values on, 0.25 shows as 25% and 75%. The receiver caps the
     * fraction at 1, so the remainder slice is never negative.
     */
    private void setData(float activePerc) {



        ArrayList<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(activePerc , ""));
        entries.add(new PieEntry((1.0f - activePerc) , ""));

        PieDataSet dataSet = new PieDataSet(entries, getString(R.string.time_active));

        dataSet.setDrawIcons(false);

        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<Integer>();

        colors.add(Color.rgb(0, 200, 81));
        colors.add(Color.rgb(205, 0, 0));

        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        // Labels under 15 are hidden, so 0.1 draws its slice with no label while its 90% remainder
        // is labelled.
        data.setValueFormatter(new MyValueFormatter());
        data.setValueTextSize(18f);
        data.setValueTextColor(Color.WHITE);
        mActivePieChart.setData(data);

        data.setValueFormatter(new MyValueFormatter());
        mActivePieChart.highlightValues(null);
        mActivePieChart.invalidate();
    }

    /**
     * Works like setData, except that at 1 or more the second slice is 0 instead of a negative
     * remainder, so 1.0 draws 100% and 0%.
     */
    private void setGoalData(float activePerc) {
        ArrayList<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(activePerc , ""));
        if (activePerc < 1.0f){
            entries.add(new PieEntry((1.0f - activePerc) , ""));
        }else{
            entries.add(new PieEntry(0.0f, ""));
        }

        PieDataSet dataSet = new PieDataSet(entries, getString(R.string.goal_today));

        dataSet.setDrawIcons(false);

        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<Integer>();

        colors.add(Color.rgb(0, 200, 81));
        colors.add(Color.rgb(204, 0, 0));

        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(18f);
        data.setValueTextColor(Color.WHITE);

        mGoalAchievedChart.setData(data);

        // Replaces the PercentFormatter set above, so goal labels get the same 15% cutoff as the
        // active pie.
        data.setValueFormatter(new MyValueFormatter());
        mGoalAchievedChart.highlightValues(null);
        mGoalAchievedChart.invalidate();
    }

    /**
     * Receives the percent value computed by the chart. The "###" pattern prints a whole number
     * with no decimals and "%" is appended, so 42.6 becomes "43%". Any value below 15 returns an
     * empty label, so 14.9 prints nothing.
     */
    final class MyValueFormatter implements IValueFormatter{
        private DecimalFormat mFormat;

        public MyValueFormatter() {
            mFormat = new DecimalFormat("###");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            if (value < 15.0f)
                return "";
            else
                return  mFormat.format(value)+"%";
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    /**
     * Logout asks for confirmation, the test item runs testFunction, and settings opens a password
     * dialog. After the dialog is shown, the settings branch goes on to the superclass call
     * instead of returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.itLogout) {
            // One listener serves both buttons; only the positive button calls logout, and the
            // negative button just lets the dialog close.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            logout();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
            return true;
        }

        if (id == R.id.itTest) {
            testFunction();
            return true;
        }

        if (id == R.id.itSettings) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("Resctricted Access");
            alert.setMessage("Please enter password");

            final EditText input = new EditText(this);
            alert.setView(input);

            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Read when Ok is tapped, so it holds what was typed by then.
                    Editable value = input.getText();

                    // The password is the one saved under Settings.Keys.SETTINGS_PASSWORD; onCreate
                    // saves ADMIN_PASSWORD_PLACEHOLDER there when none is saved.
                    SettingsDBEntry pwd = new Settings(MainActivity.this).getSettingFromKey(Settings.Keys.SETTINGS_PASSWORD);

                    // An exact, case-sensitive match is needed, and a missing stored entry never
                    // matches; a wrong password only closes the dialog and logs.
                    if (pwd != null && value.toString().equals(pwd.value1)) {
                        dialog.cancel();
                        Log.d("TEST", "Right Password");
                        Intent in = new Intent(MainActivity.this, SettingActivity.class);
                        startActivity(in);
                    }else{
                        dialog.cancel();
                        Log.d("TEST", "Wrong password");
                    }
                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            alert.show();
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * FLAG_NO_CREATE makes getActivity return null instead of creating anything, so a non-null
     * result means a matching PendingIntent with this request code already exists.
     */
    protected boolean isNotificationVisible() {
        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent test = PendingIntent.getActivity(this, VIRTUAL_COACH_NOTIFICATION_ID, notificationIntent,
                PendingIntent.FLAG_NO_CREATE);
        return test != null;
    }



    @Override
    protected void onResume() {
        super.onResume();



        // Any exception in this block, such as a stored timestamp that does not parse, skips the
        // rest of it and is only logged. A failed location request is caught on its own.
        try{

            LocationManager locationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);

            // GPS updates need fine location, so approximate location alone asks for it again.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // No updates are requested in this branch, so location updates start only on a
                // later resume once the permission is granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},MY_LOCATION_PERMISSION);

            }else{
                try{
                    // GPS fixes are delivered at most every 60000 ms and only after 50 m of
                    // movement.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,60000,50, GPSLocationListener.get(getApplicationContext()));
                }catch (Exception e){
                    Log.d("MAIN ACTF", e.toString());
                }
            }



            Settings st = new Settings(this);
            // Started only when no running service of that class is found.
            if (!isMyServiceRunning(WiFiListenerService.class)) {
                getApplicationContext().startService(new Intent(getApplicationContext(), WiFiListenerService.class));
            }


            boolean restartService = false;

            // The stored value is read as epoch milliseconds. A missing entry counts as stale, and
            // a value that does not parse throws into the outer catch.
            SettingsDBEntry lastRun = st.getSettingFromKey("last.service.run");

            // Restart the data service if it has not run in the last 5 minutes
            if (lastRun != null) {
                Date lastRunDate = new Date(Long.parseLong(lastRun.value1));
                Calendar c = GregorianCalendar.getInstance();
                c.add(Calendar.MINUTE, -5);

                // This is five minutes ago, not now: a last run 10 minutes ago is before it and
                // triggers a restart, while one 4 minutes ago does not.
                Date now = c.getTime();
                if (lastRunDate.before(now))
                    restartService = true;

            } else {
                restartService = true;
            }


            SmallEvents cache = new SmallEvents(this,"CACHE");
            // Old events are cleared before a new restart event is recorded.
            cache.deleteOldEvents();

            if (restartService) {
                // Event times are seconds, while the last-run settings are read as milliseconds.
                long timestamp = System.currentTimeMillis() / 1000;

                cache.newEvent("MISSING_DATA", "SERVICE RESTART", "", timestamp, timestamp);

                // Stopping first makes this a restart even if the service is still running.
                DataService.stopDataService(this);
                DataService.startDataService(this);
            }


            boolean restartIMUService = false;

            SettingsDBEntry lastRunIMU = st.getSettingFromKey("last.imu.service.run");

            // Restart the IMU service if it has not run in the last 7 minutes
            if (lastRunIMU != null) {
                // The same check as for the data service, with a 7 minute window, so a last run 8
                // minutes ago restarts the IMU schedule.
                Date lastRunDateIMU = new Date(Long.parseLong(lastRunIMU.value1));
                Calendar c = GregorianCalendar.getInstance();
                c.add(Calendar.MINUTE, -7);

                Date now = c.getTime();
                if (lastRunDateIMU.before(now))
                    restartIMUService = true;

            } else {
                restartIMUService = true;
            }

            if (restartIMUService){
                // Stopped before starting so that the repeating schedule is replaced rather than
                // started a second time.
                SampleRateTimeReceiver.stopRepeatingIMUService(this);
                SampleRateTimeReceiver.startRepeatingIMUService(this);
            }


            // With a live instance, tracking is only resumed if it is not registered; without one,
            // the service is started unless a running one is found.
            if (IMUService.getInstance() != null) {
                if (!IMUService.getInstance().isRegistered()) {
                    IMUService.getInstance().startTracking();
                }
            } else {
                if (!isMyServiceRunning(IMUService.class)) {
                    Intent i = new Intent(this, IMUService.class);
                    startService(i);
                }
            }



            int compSteps = 0;
            // Today's total is stored under "S_T_" plus DateUtils.today(); with no entry, the
            // label shows 0.
            SettingsDBEntry sdbsteps = st.getSettingFromKey("S_T_" + String.valueOf(DateUtils.today()));
            if (sdbsteps != null) {
                compSteps = Integer.parseInt(sdbsteps.value1);
            }
            tv1.setText(getString(R.string.steps_done) + " " + String.valueOf(compSteps));



            Calendar          c                    = new GregorianCalendar();
            String            date_formatted;


            date_formatted = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            date_formatted += (", " + c.get(Calendar.DAY_OF_MONTH ));
            date_formatted += (" "  + c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
            date_formatted += (" "  + c.get(Calendar.YEAR));
            tvDesc.setText(date_formatted);



        }catch (Exception e){
            Log.d("MAIN ACTF", e.toString());
        };

        // Registered outside the try, so it still happens when the block above fails; onPause
        // unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.federico.ACC_DATA_AVAILABLE");
        filter.addAction("com.example.federico.PA_DATA_AVAILABLE");
        registerReceiver(_dataReceiver, filter);

        PAMonitoring pam = new PAMonitoring(getApplicationContext());
        pam.updateValues();


        // Cleared here so that only accelerometer broadcasts after this resume count for the check
        // below.
        bAccDataRunning = false;

        // A Handler built without a looper uses the current thread's looper, which here is the
        // main thread, so the runnable may touch the chart.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                WeekGoalHistogram.updateWeekData(mBarChartLastWeek,getApplicationContext());

                // Restart the IMU service if no accelerometer data arrived
                if (!bAccDataRunning) {
                    // Stopped and started again when no ACC_DATA_AVAILABLE broadcast arrived in
                    // about one second.
                    stopService(new Intent(getApplicationContext(), IMUService.class));
                    startService(new Intent(getApplicationContext(), IMUService.class));
                }
            }
        };
        // Runs once, 1000 ms after resume.
        handler.postDelayed(r, 1000);

        // Stays OFF until an ACC_DATA_AVAILABLE broadcast sets it to OK.
        tvStatus.setText("OFF");
    }

    @Override
    protected void onPause() {
        super.onPause();

        try{
            LocationManager locationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);

            // Updates are removed when either location permission is granted; when both are
            // denied, nothing is done.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            }else{
                locationManager.removeUpdates(GPSLocationListener.get(this));
            }
        }catch (Exception e){
            Log.d("MAIN ACTF", e.toString());
        };


        unregisterReceiver(_dataReceiver);
    }

    /**
     * Matches the fully qualified class name against the running services that ActivityManager
     * reports; Integer.MAX_VALUE asks for the whole list.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private final BroadcastReceiver _dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.federico.ACC_DATA_AVAILABLE".equals(action)) {

                tvStatus.setText(getResources().getString(R.string.OK));
                bAccDataRunning = true;
            }

            else if ("com.example.federico.PA_DATA_AVAILABLE".equals(action)) {
                // A fraction of time active; a missing extra counts as 0.
                float fap   =   intent.getFloatExtra("PERC_ACTIVE", 0.0f);
                // Rounds up to two decimals, so 0.123 becomes 0.13 and 0.3 stays 0.3. It is capped at
                // 1 so the complement slice never goes negative.
                float f = new BigDecimal(String.valueOf(fap)).setScale(2, RoundingMode.CEILING).floatValue();
                if (f>1.0)
                    f=1.0f;
                setData(f);

                float grp   =   intent.getFloatExtra("PERC_GOAL", 0.0f);
                // The same rounding up to two decimals, so 1.004 becomes 1.01, which the branch
                // below caps at 1 and marks with the star.
                float j = new BigDecimal(String.valueOf(grp)).setScale(2, RoundingMode.CEILING).floatValue();


                // At or above 1 the star icon is shown; below 1 the image is cleared, so the star
                // goes away when the value drops.
                if (j >= 1.0f){
                    j = 1.0f;
                    ImageView imgv = findViewById(R.id.ivGoalReached);
                    Drawable myDrawable = getResources().getDrawable(R.drawable.ic_star);
                    imgv.setImageDrawable(myDrawable);
                }else{
                    ImageView imgv = findViewById(R.id.ivGoalReached);
                    imgv.setImageDrawable(null);
                }

                setGoalData(j);

                // The weekly chart is refreshed on every PA_DATA_AVAILABLE broadcast.
                WeekGoalHistogram.updateWeekData(mBarChartLastWeek,getApplicationContext());

            }
        }
    };

    /**
     * Shows ActiveInfoFragment as a dialog under the tag "ActiveInfoFragment".
     */
    public void clickActiveInfo(View view) {

        ActiveInfoFragment infoFragment = new ActiveInfoFragment();
        infoFragment.show(getSupportFragmentManager(), "ActiveInfoFragment");

    }

    public void clickGoalInfo(View view) {

        GoalInfoFragment infoFragment = new GoalInfoFragment();
        infoFragment.show(getSupportFragmentManager(), "GoalInfoFragment");
    }

    /**
     * Toggles IMUService: it is stopped when found running and started otherwise. Any exception,
     * including from the cache or connectivity calls, is only logged.
     */
    public void testFunction(){
        try{

            SmallEvents cache = new SmallEvents(this, "CACHE");
            cache.getPendingEvents();






            ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {


            }






            if (isMyServiceRunning(IMUService.class)) {
                stopService(new Intent(getApplicationContext(), IMUService.class));
            }else{
                startService(new Intent(getApplicationContext(), IMUService.class));
            }

        }catch (Exception e){
            Log.d("MAIN ACTF", e.toString());
        }
    }

    /**
     * Drops the event cache table, logs out the stored user, stops the data and IMU services and
     * opens LoginActivity. The finish call removes this activity, so Back does not return to the
     * dashboard.
     */
    public  void logout(){
        // Drop Cache

        SmallEvents events_cache = new SmallEvents(this, "CACHE");
        events_cache.dropTable();

        UserDBEntry udb = new UserDBEntry(this);

        udb.logout();

        DataService.stopDataService(this);
        stopService(new Intent(this, IMUService.class));

        Intent i = new Intent(this, LoginActivity.class);

        startActivity(i);

        finish();


    }

}
