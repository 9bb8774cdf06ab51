/*
 * Schedules and cancels a repeating wake-up alarm whose broadcast is delivered to this same
 * receiver. The start and stop methods must build matching PendingIntents, with the same target
 * class and request code, or cancel finds nothing to remove.
 */
package com.example.federico.myapplication.monitoring;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class WiFiAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        return;
    }

    public static void stopWiFiReceiver(Context ctx)
    {
        Intent myAlarm = new Intent(ctx, WiFiAlarmReceiver.class);
        // The request code and target must equal those in startWiFiReceiver, or cancel matches no
        // alarm.
        PendingIntent recurringAlarm = PendingIntent.getBroadcast(ctx, 167705, myAlarm, 0);
        AlarmManager alarms = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(recurringAlarm);
    }

    public static void startWiFiReceiver(Context ctx) {

        Intent myAlarm = new Intent(ctx, WiFiAlarmReceiver.class);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so
        // calling start again leaves a single alarm.
        PendingIntent recurringAlarm = PendingIntent.getBroadcast(ctx.getApplicationContext(), 167705, myAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Calendar updateTime = Calendar.getInstance();
        int nUpdateRate = 10;
        // Inexact timing lets the system shift and batch deliveries, and RTC_WAKEUP wakes the
        // device for each one; 60000 * 10 gives 600000 ms.
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                5000 + updateTime.getTimeInMillis(),       // start after 5 seconds
                60000 * nUpdateRate,
                recurringAlarm);         // repeat every nUpdateRate minutes
    }
}
