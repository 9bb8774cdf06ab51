/*
 * An IntentService started by DataServiceAlarmReceiver each time the repeating alarm from
 * startDataService fires. Each run stamps last.service.run and refreshes the location through
 * GPSLocationListener. It then makes sure the IMU service is running and tracking, and uploads
 * pending events from the CACHE store. Uploads go through Lite in batches of up to eight events. A
 * successful batch is marked sent, and sendEvents runs again while pending events remain.
 * bUploading marks a batch in flight, and onHandleIntent skips sendEvents while it is set.
 */
package com.example.federico.myapplication.monitoring;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.example.federico.myapplication.SettingActivity;
import com.example.federico.myapplication.monitoring.imu.IMUService;
import com.example.federico.myapplication.persistence.Settings;
import com.example.federico.myapplication.persistence.SettingsDBEntry;
import com.example.federico.myapplication.persistence.SmallEventDBEntry;
import com.example.federico.myapplication.persistence.SmallEvents;
import com.example.federico.myapplication.rest.Lite;
import com.example.federico.myapplication.rest.callbacks.GenericCallback;
import com.example.federico.myapplication.rest.exceptions.HTTPException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DataService extends IntentService {

    /**
     * Static flag shared by all callers in the process; startDataService sets it and
     * stopDataService clears it.
     */
    private static boolean bStarted = false;

    private boolean bRunning;

    private static String timezone = "";

    private static int MY_LOCATION_PERMISSION = 123;


    private String sensordata;

    /**
     * Cleared on every failure path, on an empty batch, and when onSuccess finds nothing left to
     * send.
     */
    private boolean bUploading = false;

    public DataService() {
        super("Keep Well Sensor Service");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        bRunning = true;
        Toast.makeText(this, "onDeviceSensorStartCommand", Toast.LENGTH_SHORT).show();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        bRunning = false;

        super.onDestroy();

        Toast.makeText(this, "onDeviceSensorDestroyCommand", Toast.LENGTH_SHORT).show();

    }
    /**
     * Matches by class name against every running service the ActivityManager reports. It is used
     * only when IMUService has no live instance.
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

    @Override
    public void onHandleIntent(Intent intent) {

        Log.d("SENSOR_SERVICE", "SERVICE RUNNING");
        Settings st  = new Settings(getApplicationContext());
        st.newSetting("last.service.run", String.valueOf(System.currentTimeMillis()), "");

        GPSLocationListener.get(getApplicationContext()).updateLocationInfo();

        // A live, registered IMU instance gets the wake lock, and a live but unregistered one is
        // told to start tracking. With no instance, the service is started only if the system does
        // not list it as running.
        if(IMUService.getInstance() != null)
        {
            if(IMUService.getInstance().isRegistered())
            {
                SettingsDBEntry wakelockenabled = st.getSettingFromKey(SettingActivity.WAKE_LOCK_ENABLED);
                // A missing setting counts as enabled, so the lock is taken by default, while a
                // stored value such as FALSE skips it.
                if (wakelockenabled == null || "TRUE".equals(wakelockenabled.value1))
                {
                    IMUService.getInstance().acquireWakeLock();
                }
            }
            else
                IMUService.getInstance().startTracking();
        }
        else if(!isMyServiceRunning(IMUService.class))
        {
            // Start the imu service
            Intent imuservice = new Intent(getApplicationContext(), IMUService.class);
            getApplicationContext().startService(imuservice);
        }

        if(bUploading == false)
            sendEvents();
    }

    protected void sendEvents()
    {
        ConnectivityManager cm =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean bConnected = netInfo != null && netInfo.isConnected();

        if(bConnected)
        {
            try
            {
                // Set before the cache is read; the catch below clears it if anything throws.
                bUploading = true;


                SmallEvents cache = new SmallEvents(getApplicationContext(), "CACHE");

                List<SmallEventDBEntry> events = cache.getPendingEvents();



                List<SmallEventDBEntry> eventsToSend = new ArrayList<>();

                // at most 8 events per upload; raw accelerometer events are dropped
                for(int i = 0; i < events.size(); ++i)
                {
                    // Only the first eight pending events are looked at. RAW_ACC events among them
                    // are marked not pending without being sent. With ten pending events of which
                    // two of the first eight are RAW_ACC, six are sent and the last two wait for
                    // the next call.
                    if( i == 8)
                        break;
                    if("RAW_ACC".equals(events.get(i).key) == false)
                        eventsToSend.add(events.get(i));
                    else
                        cache.setEventPending(events.get(i).id, 0);

                }

                if(eventsToSend.size() > 0)
                {
                    // The callback keeps the exact batch it was built with, so onSuccess marks
                    // only those events as sent.
                    final class MyGenericCallback extends GenericCallback
                    {
                        private List<SmallEventDBEntry> _events;

                        MyGenericCallback( List<SmallEventDBEntry> toSend )
                        {
                            _events = toSend;
                        }

                        @Override
                        public void onSuccess(String response)
                        {
                            // Mark events as uploaded
                            Log.d("TEST_EVENT", "OK");
                            SmallEvents cache = new SmallEvents(getApplicationContext(), "CACHE");
                            for(SmallEventDBEntry e: _events)
                                cache.setEventPending(e.id, 0);
                            // Calls sendEvents again while events are pending, which keeps
                            // bUploading true across batches until the cache is drained or a call
                            // fails.
                            if(cache.getPendingEvents().size() > 0)
                                sendEvents();
                            else
                                bUploading = false;
                        }

                        @Override
                        public void onHTTPError(HTTPException exception)
                        {
                            Log.d("TEST_EVENT", "HTTP ERROR");
                            bUploading = false;
                        }

                        @Override
                        public void onError(Exception exception)
                        {
                            // General exception
                            bUploading = false;
                            Log.d("TEST_EVENT", "ERROR");
                        }
                    }
                    // bUploading is left set here and cleared by the callback.
                    Lite.getInstance().sendEventsList(DataService.this, new MyGenericCallback( eventsToSend ), eventsToSend );

                }
                else
                    bUploading = false;

            }
            catch(Exception e1)
            {
                bUploading = false;
            }
        }
        else
            bUploading = false;
    }


    /**
     * Schedules an inexact repeating RTC_WAKEUP alarm that first fires about 5 s from now and then
     * every 2 × 60 × 1000 = 120000 ms. Each firing reaches DataServiceAlarmReceiver.
     */
    public static void startDataService(Context ctx)
    {
        if(bStarted == true)
            return;
        bStarted = true;

        Toast.makeText(ctx, "Starting Sensor Update Service", Toast.LENGTH_SHORT).show();
        // Setting the alarm here
        Intent myAlarm = new Intent(ctx, DataServiceAlarmReceiver.class);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same receiver and
        // request code 0.
        PendingIntent recurringAlarm = PendingIntent.getBroadcast(ctx.getApplicationContext(), 0, myAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Calendar updateTime = Calendar.getInstance();
        int nUpdateRate = 2;
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis() + 5 * 1000, 60 * 1000 * nUpdateRate, recurringAlarm); //start after 5 seconds

    }



    /**
     * Cancels the alarm by building a matching PendingIntent (same receiver, request code 0), and
     * clears bStarted so the alarm can be scheduled again.
     */
    public static void stopDataService(Context ctx)  {
        Toast.makeText(ctx, "Update Sensor Service Closed", Toast.LENGTH_SHORT).show();
        // Shut down the background transmissions
        Intent intent = new Intent(ctx, DataServiceAlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        bStarted = false;
    }
}
