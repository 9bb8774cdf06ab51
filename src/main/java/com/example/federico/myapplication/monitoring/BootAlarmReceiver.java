/*
 * On each broadcast it receives, this records the current time under last.service.run. It then
 * starts the IMU, step counter and WiFi services and schedules the repeating data alarm. Only for
 * the boot completed action does it also open MainActivity.
 */
package com.example.federico.myapplication.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.federico.myapplication.MainActivity;
import com.example.federico.myapplication.monitoring.imu.IMUService;
import com.example.federico.myapplication.persistence.Settings;

public class BootAlarmReceiver  extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {

        Settings st  = new Settings(context);
        st.newSetting("last.service.run", String.valueOf(System.currentTimeMillis()), "");

        Intent imuservice = new Intent(context, IMUService.class);
        context.startService(imuservice);

        Intent psensorservice = new Intent(context, StepCounterSensorListener.class);
        context.startService(psensorservice);

        Intent wifiservice = new Intent(context, WiFiListenerService.class);
        context.startService(wifiservice);

        DataService.startDataService(context);


        // A receiver has no task of its own, so the activity has to be started with
        // FLAG_ACTIVITY_NEW_TASK.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
        {
            Intent i = new Intent(context, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
