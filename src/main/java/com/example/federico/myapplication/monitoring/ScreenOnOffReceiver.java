/*
 * Turns screen-on periods into LABEL events. Screen on stores the current ISO 8601 time under
 * SCREEN_ON. Screen off reads that time back and saves an event from it to now.
 */
package com.example.federico.myapplication.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.federico.myapplication.DateUtils;
import com.example.federico.myapplication.persistence.Settings;
import com.example.federico.myapplication.persistence.SettingsDBEntry;
import com.example.federico.myapplication.persistence.SmallEvents;

import java.text.ParseException;

public class ScreenOnOffReceiver extends BroadcastReceiver
{

    public String SCREEN_ONOFF_EVENT = "SCREEN_ON";

    public ScreenOnOffReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Settings st  = new Settings(context);
        if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
        {
            st.newSetting(SCREEN_ONOFF_EVENT, DateUtils.toISO8601(System.currentTimeMillis()), "");
        }
        else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
        {
            SettingsDBEntry sdbe = st.getSettingFromKey(SCREEN_ONOFF_EVENT);
            // Screen off with no stored start records nothing. The stored start is not cleared
            // here, so a later off without a new on reuses it.
            if(sdbe != null)
            {
                save(context, sdbe.value1, DateUtils.toISO8601(System.currentTimeMillis()));
            }
        }
    }

    protected void save(Context ctx, String starts, String ends)
    {
        SmallEvents cache = new SmallEvents(ctx, "CACHE");
        try{
            // Both ISO strings are parsed back to milliseconds and divided down to whole seconds.
            // A parse failure drops the event and only prints the trace.
            long start_ts = DateUtils.toMillis(starts) / 1000;
            long ends_ts = DateUtils.toMillis(ends) / 1000;

            cache.newEvent("LABEL", "SCREEN_ON", "", start_ts, ends_ts);
        } catch (ParseException e) {

            e.printStackTrace();
        }
    }
}
