/*
 * Turns the current WiFi scan results into a fingerprint of the three strongest named access
 * points and stores it as a timestamped event. Results are sorted strongest first and entries with
 * an empty SSID are skipped. Each kept entry is written as SSID,BSSID,level followed by a bar, so
 * two access points give "A,b1,-45|B,b2,-60|". The string is saved under RAW_WIFI_FP with equal
 * start and end times in seconds.
 */
package com.example.federico.myapplication.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.example.federico.myapplication.persistence.SmallEventDBEntry;
import com.example.federico.myapplication.persistence.SmallEvents;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

public class WiFiScanReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = wifi.getScanResults();

        Collections.sort(results, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult o1, ScanResult o2) {
                // Sorts by level, highest first: compare(-70, -45) gives -45 - (-70) = 25, so the
                // stronger -45 comes first.
                return (o2.level - o1.level);
            }
        });
        List<ScanResult> toSend = new ArrayList<ScanResult>();

        for (ScanResult sr : results) {
            if (!"".equals(sr.SSID))
                toSend.add(sr);

            // The size is checked after each add, so the loop stops once three are kept. With
            // fewer named results the string is shorter, and with none an empty value is still
            // stored.
            if (toSend.size() == 3)
                break;
        }

        String wififingerprint = "";
        for (ScanResult sr : toSend){
            wififingerprint +=  sr.SSID + "," + sr.BSSID + "," + sr.level + "|";
            Log.d("TEST_WIFI", "Discovered: " + sr.SSID + " " + sr.BSSID + " " +  sr.level);
        }

        SmallEvents cache = new SmallEvents(context, "RAW_ACC");
        SmallEventDBEntry event = new SmallEventDBEntry();
        event.key = "RAW_WIFI_FP";
        Calendar c = GregorianCalendar.getInstance();
        event.startdate = c.getTimeInMillis() / 1000L;
        event.enddate = event.startdate;
        event.value = wififingerprint;
        event.descriptor = "SSID,BSSID,RSSI|";
        cache.newEvent(event.key, event.value, event.descriptor, event.startdate, event.enddate);
    }
}
