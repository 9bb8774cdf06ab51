/*
 * Accelerometer service that counts steps in 30-second windows and records them. onStartCommand
 * creates the sample buffer, registers for accelerometer events and holds a partial wake lock so
 * samples keep arriving with the screen off. onSensorChanged buffers each sample and broadcasts
 * its x value until the window ends. computeSteps then turns the buffer into magnitudes in g and,
 * if they vary enough, posts a task that filters them, counts peaks, and adds plausible counts to
 * a per-day total and a STEPS_MINUTES event. A static instance lets other code reach the running
 * service and update its notification.
 */
package com.example.federico.myapplication.monitoring.imu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.example.federico.myapplication.DateUtils;
import com.example.federico.myapplication.MainActivity;
import com.example.federico.myapplication.SettingActivity;
import com.example.federico.myapplication.persistence.Settings;
import com.example.federico.myapplication.persistence.SettingsDBEntry;
import com.example.federico.myapplication.persistence.SmallEventDBEntry;
import com.example.federico.myapplication.persistence.SmallEvents;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class IMUService extends Service implements SensorEventListener {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
     * is not alive.
     */
    private static IMUService instance = null;

    public static IMUService getInstance()
    {
        return instance;
    }

    private SensorManager mSensorManager=null;
    private long mtimestart = 0;
    /**
     * Set by registerListener and cleared by unregisterListener, so the same listener is never
     * registered twice.
     */
    boolean bRegistered = false;
    private static int VIRTUAL_COACH_PROGRESS_NOTIFICATION_ID = 20181026;
    private static final String PROGRESS_CHANNEL_ID = "progress";

    private void registerListener()
    {
        // A second call returns here, so mtimestart keeps the start of the current window and is
        // not reset.
        if (bRegistered)
            return;

        bRegistered=true;
        Log.i(TAG, "START TRACKING");
        mtimestart = System.currentTimeMillis();
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
    }

    private void unregisterListener()
    {
        Log.i(TAG, "STOP TRACKING");
        // unregisterListener(this) removes this listener from every sensor; the flag check skips
        // the call when nothing is registered.
        if(bRegistered)
            mSensorManager.unregisterListener(this);
        bRegistered=false;
    }

    public boolean isRegistered() { return bRegistered; }

    public final static String ACC_MAG = "ACC_X";

    public final static String ACC_DATA_AVAILABLE = "com.example.federico.ACC_DATA_AVAILABLE";
    public static final String TAG = "IMU_SERVICE";

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.i(TAG, "onAccuracyChanged().");
    }

    public static String _data = "";
    /**
     * Created anew in onStartCommand before the listener is registered, so each start command
     * discards any buffered samples.
     */
    public List<IMUSample> queue;
    public boolean bCheckRunning = false;
    public static long count = 0;

    public class IMUSample
    {
        double x;
        double y;
        double z;
        long timestamp;
        String descr;
    }

    /**
     * Time in milliseconds of the last sample added to the buffer.
     */
    public long last_seen = 0;

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType()!= Sensor.TYPE_ACCELEROMETER)
            return;
        bCheckRunning = true;

        long now = System.currentTimeMillis()  ;

        // The sample that arrives after the window ends is not stored. The buffer is processed and
        // emptied, and a new window starts, even when the buffer was empty.
        if ((now - mtimestart) > 30 * 1000) { // INTERVAL IS EVERY 30 SECONDS
            Settings st = new Settings(getApplicationContext());
            if (queue.size() > 0) {
                st.newSetting("last.imu.service.run", String.valueOf(System.currentTimeMillis()), "");       // Keep track of service run
                computeSteps(now, st);
                queue.clear();
            }
            mtimestart  = now; // reset time
            return;
        }

        IMUSample s = new IMUSample();
        // Raw axis values in m/s², left unscaled here; computeSteps divides them by standard
        // gravity.
        s.x = event.values[0];
        s.y = event.values[1];
        s.z = event.values[2];
        s.timestamp = now;

        s.descr = "ACC";
        queue.add(s);

        last_seen = now;
        // Only the x axis is broadcast, under the ACC_X extra, once for each stored sample.
        broadcastUpdate(ACC_DATA_AVAILABLE, (float)s.x);
    }

    /**
     * Counts windows in a row without detected activity. A window counts when its magnitude range
     * is 0.05 g or less, or when its step count falls outside 11 to 94. A detection resets it to
     * zero.
     */
    protected int mCountFragmentNoActivity=0;

    private void computeSteps(final long now, final Settings st) {

        List<Double> acc_mag = new ArrayList<Double>();
        long nEnd = now ;
        // start of the interval, captured before it is reset by the caller
        final long nStart = mtimestart;
        double fMin=100;
        // Magnitudes are never negative, so fMax starting at -100 is always replaced by the first
        // sample.
        double fMax=-100;

        for (IMUSample s : queue)   {
            // normalize to units of standard gravity
            s.x /= 9.80665;
            s.y /= 9.80665;
            s.z /= 9.80665;
            // Vector magnitude in g; a phone lying still reads about 1.0 whatever its orientation.
            double mag = Math.sqrt(s.x*s.x + s.y*s.y + s.z*s.z);
            acc_mag.add(mag);
            if( mag < fMin) fMin=mag;
            if( mag > fMax) fMax=mag;
        }

        // A window whose magnitudes span 0.05 g or less, for example 0.98 to 1.02, is treated as
        // no movement and skips step detection.
        if ( (fMax - fMin) > 0.05) {

            Log.d("STEP_DETECTOR", "Launching thread");
            // Handler() binds to the calling thread's Looper, so the Runnable runs on this same
            // thread about 10 ms later, after this callback returns. acc_mag is a separate list,
            // so clearing queue afterwards does not touch it.
            Handler handler = new Handler();

            final Runnable r = new Runnable()
            {
                public void run()
                {
                    Settings st = new Settings(getApplicationContext());
                    // Samples per second over the nominal 30 seconds. For example 1500 samples
                    // give fq 50, mpd ceil(50 / 3.5) = 15 and smoothing 5.0.
                    float fq = acc_mag.size() / 30.0f;
                    int mpd = (int) Math.ceil(fq / 3.5);
                    Log.d("STEP_DETECTOR", "Freq: " + String.valueOf(fq) + " mpd " + String.valueOf(mpd));

                    double avg = 0;
                    float smoothing = fq * 0.1f;
                    List<Double> filtered = StepDetector.lowPassFilter(acc_mag, smoothing);
                    // Get the average
                    for (Double candle : filtered) {
                        avg += candle;
                    }
                    avg /= filtered.size();

                    // Get the standard deviation
                    double stdev = 0;
                    for (Double candle : filtered) {
                        double dvalue = (candle - avg);
                        stdev += dvalue * dvalue;
                    }
                    stdev = Math.sqrt(stdev / filtered.size());
                    // mph sits a configurable amount above the filtered mean: with mean 1.0 and
                    // the default sensitivity 0.05 it is 1.05.
                    double mph = avg + getStepCounterSensitivity();
                    int n = StepDetector.getSteps(filtered, mpd, mph);

                    Log.d("STEP_DETECTOR", "n: " + String.valueOf(n) + " AVG: " + String.valueOf(avg) + " mph: " + String.valueOf(mph) );

                    // Only counts from 11 to 94 in a window are accepted; any other count is
                    // treated as a window without activity and nothing is stored.
                    if (n > 10  && n < 95) {
                        mCountFragmentNoActivity = 0;   // Reset activity counter

                        PAMonitoring pam = new PAMonitoring(getApplicationContext());   // only done when activity is detected
                        pam.updateValues();

                        // Read, add and write back today's total. With 400 stored and n = 30 the
                        // setting becomes 430, with the current time in seconds as its second
                        // value.
                        SettingsDBEntry sdbe = st.getSettingFromKey("S_T_" + String.valueOf(DateUtils.today()));
                        if (sdbe != null) {
                            n += Integer.parseInt(sdbe.value1);
                        }
                        st.newSetting("S_T_" + DateUtils.today(), String.valueOf(n), String.valueOf(System.currentTimeMillis() / 1000));

                        SmallEvents cache = new SmallEvents(getApplicationContext(), "CACHE");
                        SmallEventDBEntry sevent = new SmallEventDBEntry();

                        sevent.key = "STEPS_MINUTES";
                        // The event spans from the window start to the sample that closed it, both
                        // in seconds.
                        sevent.startdate = nStart / 1000L;
                        sevent.enddate = nEnd / 1000L;
                        sevent.value = String.valueOf(n);
                        sevent.descriptor = "";

                        cache.newEvent(sevent.key, sevent.value, sevent.descriptor, sevent.startdate, sevent.enddate);

                    } else {
                        mCountFragmentNoActivity++;
                    }
                }
            };
            handler.postDelayed(r, 10);
        } else {
            mCountFragmentNoActivity++;
        }

    }

    /**
     * Reads the sensitivity setting. When it is missing, it stores and returns 0.05. A stored
     * value that is not a number makes parseDouble throw.
     */
    protected double getStepCounterSensitivity() {

        Settings st = new Settings(getApplicationContext());
        SettingsDBEntry sensitivity = st.getSettingFromKey(SettingActivity.STEP_COUNTER_SENSITIVITY);
        if (sensitivity == null) {
            st.newSetting(SettingActivity.STEP_COUNTER_SENSITIVITY, "0.05", "");
            return 0.05;
        }
        else return(Double.parseDouble(sensitivity.value1));
    }

    public void onCreate() {
        super.onCreate();

        instance = this;
        mSensorManager  = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The notification and its channel are set up once per service creation;
        // updateNotification relies on the mBuilder built here.
        createNotification();
    }

    public void onDestroy() {
        instance = null;

        unregisterListener();

        // Exceptions from release are swallowed so that teardown still reaches stopForeground.
        if (mLockAcquired) {
            try {
                mWakeLock.release();
            } catch (Exception e) {

            }
        }
        mLockAcquired = false;
        stopForeground(true);
    }

    private PowerManager.WakeLock mWakeLock = null;
    private boolean mLockAcquired = false;

    /**
     * Both wake-lock helpers act only after onStartCommand has created mWakeLock. The flag keeps
     * acquire and release paired, so a repeated call of either one does nothing.
     */
    public void releaseWakeLock() {
        try{
            if (mWakeLock != null && mLockAcquired)
            {
                Log.d("STEP_DETECTOR", "Releasing wake Lock");
                mWakeLock.release();
                mLockAcquired = false;
            }
        }
        catch(Exception e){

        }
    }

    public void acquireWakeLock()
    {
        try {
            if (mWakeLock != null && !mLockAcquired) {
                Log.d("STEP_DETECTOR", "Reacquiring wake Lock");
                mWakeLock.acquire();
                mLockAcquired = true;
            }
        }
        catch(Exception e) {

        }
    }

    public boolean isLockAcquired() { return(mLockAcquired) ;}

    NotificationCompat.Builder mBuilder = null;
    protected void createNotification() {

        mBuilder = new NotificationCompat.Builder(getApplicationContext(), PROGRESS_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Promotion")
                .setContentText("Hello!");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // MainActivity.isNotificationVisible looks for this request code.
        mBuilder.setContentIntent(PendingIntent.getActivity(this, MainActivity.VIRTUAL_COACH_NOTIFICATION_ID, notificationIntent, 0));
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
        // From Android 8 a notification is only posted on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mNotificationManager.createNotificationChannel(new NotificationChannel(PROGRESS_CHANNEL_ID, "Progress", NotificationManager.IMPORTANCE_LOW));
        mNotificationManager.notify(VIRTUAL_COACH_PROGRESS_NOTIFICATION_ID, mBuilder.build());
    }

    public void updateNotification(float fGoalPercentage, float fActivePercentage)
    {
        // Turns a fraction into a whole percentage, rounded up. Going through the float's string
        // avoids binary noise: 0.1f gives "0.1", then 10.0, then 10, while new BigDecimal(0.1f)
        // would round up to 11.
        int nGoalPercentage = new BigDecimal(String.valueOf(fGoalPercentage)).movePointRight(2).setScale(0, RoundingMode.CEILING).intValue();
        int nActivePercentage = new BigDecimal(String.valueOf(fActivePercentage)).movePointRight(2).setScale(0, RoundingMode.CEILING).intValue();

        String notificationText = "Active: " + String.valueOf(nActivePercentage) + "% - Goal " + String.valueOf(nGoalPercentage) +"%";
        mBuilder.setContentText(notificationText);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
        // Uses the same id as createNotification, so the existing notification is replaced and no
        // second one is added.
        mNotificationManager.notify(VIRTUAL_COACH_PROGRESS_NOTIFICATION_ID, mBuilder.build());
    }

    private void broadcastUpdate(final String action, float mag) {

        final Intent intent = new Intent(action);
        intent.putExtra(IMUService.ACC_MAG, mag);
        sendBroadcast(intent);
    }

    public void startTracking()
    {
        Log.i(TAG, "START TRACKING");
        registerListener();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public IMUService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        queue = new ArrayList<IMUSample>();

        registerListener();

        // We need to make sure even if the screen is off, we keep the accelerometer on
        releaseWakeLock();
        // The lock from any earlier start was released just above, so replacing mWakeLock leaves
        // no old lock held.
        mWakeLock = ((PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "promotion:accwakelock");
        mWakeLock.acquire();
        mLockAcquired = true;

        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again with a fresh buffer and a new lock.
        return START_STICKY;
    }
}
