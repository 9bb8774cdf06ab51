/*
 * Handles each repeating alarm broadcast by keeping IMU tracking going and uploading raw sensor
 * records. onReceive restarts tracking or the IMUService, then starts an upload chain unless one
 * is running. sendAccData sends one pending record through Lite. Its callback calls sendAccData
 * again after a success or HTTP error until nothing is pending. The static bUploading flag is
 * shared by all receiver instances and cleared wherever the chain stops; the two static methods
 * schedule and cancel the alarm.
 */
package com.example.federico.myapplication.monitoring.imu;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.example.federico.myapplication.persistence.SmallEventDBEntry;
import com.example.federico.myapplication.persistence.SmallEvents;
import com.example.federico.myapplication.rest.Lite;
import com.example.federico.myapplication.rest.callbacks.GenericCallback;
import com.example.federico.myapplication.rest.exceptions.HTTPException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SampleRateTimeReceiver extends BroadcastReceiver {

    /**
     * Request code shared by start and stop, so both build a PendingIntent that matches the
     * scheduled alarm.
     */
    static public int SAMPLE_RATE_ALARM_ID = 73826582;

    public SampleRateTimeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // With no IMUService instance, only the upload step runs.
        if (IMUService.getInstance() != null) {
            if (!IMUService.getInstance().bRegistered)
            {
                IMUService.getInstance().startTracking();
            }
            else {
                Intent i = new Intent(context, IMUService.class);
                context.startService(i);
            }
        }

        if (!bUploading) sendAccData(context);
    }

    /**
     * Set while an upload chain runs; onReceive skips sendAccData while it is true, so alarms do
     * not start overlapping uploads.
     */
    public static boolean bUploading = false;
    public void sendAccData(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean bConnected = false;
        if (netInfo != null) bConnected = netInfo.isConnected();
        // Without a connected network the flag is cleared and nothing is sent; records wait for a
        // later alarm.
        if (bConnected)
        {
            bUploading = true;
            try {
                SmallEvents cache = new SmallEvents(context,"RAW_ACC");
                List<SmallEventDBEntry> events = cache.getPendingEvents();
                List<SmallEventDBEntry> eventsToSend = new ArrayList<>();
                // Walks pending records in the returned order and sends only the first RAW_ACC or
                // RAW_WIFI_FP record per call; records with other keys before it get
                // setEventPending(id, 0), as sent records do in the callbacks.
                for (int i = 0; i < events.size(); i++)
                {
                    if ("RAW_ACC".equals(events.get(i).key) || "RAW_WIFI_FP".equals(events.get(i).key))
                    {
                        eventsToSend.add(events.get(i));
                        break;
                    }
                    else
                    {
                        cache.setEventPending(events.get(i).id, 0);
                    }
                }

                if (eventsToSend.size() > 0) {
                    final class MyGenericCallback extends GenericCallback
                    {
                        private List<SmallEventDBEntry> _events;
                        private Context _context;

                        MyGenericCallback(List<SmallEventDBEntry> toSend, Context ctx)
                        {
                            _events = toSend;
                            _context = ctx;
                        }
                        @Override
                        public void onSuccess(String arg)
                        {
                            Log.d("TEST_EVENT", "OK");
                            SmallEvents cache = new SmallEvents(_context,"RAW_ACC");

                            // Sent records are marked before the pending check, so the recursive
                            // call moves on to the next record.
                            for (SmallEventDBEntry e : _events) {
                                cache.setEventPending(e.id, 0);
                            }
                            if (cache.getPendingEvents().size() > 0)
                            {
                                sendAccData(_context);
                            }
                            else
                            {
                                bUploading = false;
                            }

                        }
                        @Override
                        public void onHTTPError(HTTPException exception)
                        {
                            Log.d("TEST_EVENT", "HTTP ERROR");
                            // An HTTP error is handled like a success: the records get the same
                            // setEventPending(id, 0) and the chain continues instead of retrying
                            // them.
                            SmallEvents cache = new SmallEvents(_context,"RAW_ACC");
                            for (SmallEventDBEntry e : _events) {
                                cache.setEventPending(e.id, 0);
                            }
                            if (cache.getPendingEvents().size() > 0)
                            {
                                sendAccData(_context);
                            }
                            else
                            {
                                bUploading = false;
                            }
                        }
                        @Override
                        public void onError(Exception exception)
                        {
                            Log.d("TEST_EVENT", "ERROR");
                            // Other errors leave the records untouched and only stop the chain, so
                            // a later alarm can try again.
                            bUploading = false;
                        }
                    }
                    Lite.getInstance().sendEventsList(context, new MyGenericCallback(eventsToSend, context), eventsToSend);
                }
                else bUploading = false;
            }
            catch (Exception e) {
                // Any exception while reading or sending clears the flag so later alarms can start
                // a new upload.
                bUploading = false;
            }
        }
        else bUploading = false;
    }

    public static void startRepeatingIMUService(Context ctx)
    {
        // Construct an intent that will be broadcast to this receiver
        Intent myAlarm = new Intent(ctx, SampleRateTimeReceiver.class);
        // Create a PendingIntent to be triggered when the alarm goes off
        final PendingIntent recurringAlarm = PendingIntent.getBroadcast(ctx.getApplicationContext(), SAMPLE_RATE_ALARM_ID, myAlarm,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Setup periodic alarm every nUpdateRate minutes
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Calendar updateTime = Calendar.getInstance();
        int nUpdateRate = 3;
        // First delivery about 15 s from now, then about every 3 minutes; inexact repeating lets
        // the system shift deliveries, and RTC_WAKEUP wakes the device.
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis() + 15 * 1000,
                nUpdateRate * 60000, recurringAlarm);
    }
    public static void stopRepeatingIMUService(Context ctx)
    {
        Intent intent = new Intent(ctx, SampleRateTimeReceiver.class);
        // AlarmManager.cancel finds the alarm by target component and request code, so this new
        // PendingIntent matches the one scheduled in startRepeatingIMUService.
        PendingIntent sender = PendingIntent.getBroadcast(ctx, SAMPLE_RATE_ALARM_ID, intent,PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        sender.cancel();
    }

}
