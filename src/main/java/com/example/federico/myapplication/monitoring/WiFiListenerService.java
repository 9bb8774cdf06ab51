/*
 * While alive, this service listens for WiFi scan results and for screen on and off broadcasts.
 * onCreate registers the scan receiver and starts the repeating alarm only if WiFi is enabled at
 * that moment. It registers the screen receiver in every case. onDestroy undoes all three
 * whichever case ran. Turning WiFi on later does not register the scan receiver until the service
 * is created again.
 */
package com.example.federico.myapplication.monitoring;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.IBinder;

public class WiFiListenerService extends Service {

    /**
     * Static, so it is shared by every instance of the service; each onCreate replaces it with a
     * new receiver.
     */
    private static WiFiScanReceiver myreceiver;
    private ScreenOnOffReceiver screenreceiver;
    private WifiManager wifi;

    public WiFiListenerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    public void onCreate() {
        super.onCreate();
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        myreceiver = new WiFiScanReceiver();

        if(wifi.isWifiEnabled() == true) {
            getApplicationContext().registerReceiver(myreceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            WiFiAlarmReceiver.startWiFiReceiver(this);
        }

        // Screen on and off reach only receivers registered at run time.
        screenreceiver = new ScreenOnOffReceiver();
        IntentFilter screenfilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenfilter.addAction(Intent.ACTION_SCREEN_OFF);
        getApplicationContext().registerReceiver(screenreceiver, screenfilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling is harmless when the alarm was never started because WiFi was off.
        WiFiAlarmReceiver.stopWiFiReceiver(this);
        getApplicationContext().unregisterReceiver(screenreceiver);
        try {
            getApplicationContext().unregisterReceiver(myreceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered (WiFi was off)
        }
    }
}
