/*
 * Starts DataService each time the repeating alarm set by DataService.startDataService fires.
 */
package com.example.federico.myapplication.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DataServiceAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent myService = new Intent(context, DataService.class);
        context.startService(myService);
    }
}
