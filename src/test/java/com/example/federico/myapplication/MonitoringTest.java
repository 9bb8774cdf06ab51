/*
 * Exercises the monitoring side under Robolectric. GPS fixes and last-known locations become
 * GPS_LOCATION cache events, a Wi-Fi scan becomes a RAW_WIFI_FP event, a screen on/off pair
 * becomes a LABEL event, and a boot broadcast starts the services, the data alarm and the home
 * screen. Events are read back from the SmallEvents stores named CACHE and RAW_ACC. Broadcasts and
 * location callbacks are sent first and checked after TestSupport.idle() has run.
 */
package com.example.federico.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.example.federico.myapplication.monitoring.DataServiceAlarmReceiver;
import com.example.federico.myapplication.monitoring.GPSLocationListener;
import com.example.federico.myapplication.monitoring.WiFiAlarmReceiver;
import com.example.federico.myapplication.monitoring.WiFiListenerService;
import com.example.federico.myapplication.monitoring.imu.IMUService;
import com.example.federico.myapplication.persistence.Settings;
import com.example.federico.myapplication.persistence.SettingsDBEntry;
import com.example.federico.myapplication.persistence.SmallEventDBEntry;
import com.example.federico.myapplication.persistence.SmallEvents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** Location, Wi-Fi, screen and boot events. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * The LocationManager whose shadow lists the registered listeners and delivers simulated
     * fixes.
     */
    private final LocationManager locations = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    /**
     * Builds a fix stamped with the current time, with the given accuracy in metres.
     */
    private static Location fix(String provider, double lat, double lon, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Returns null, not an empty list, when no event has the key.
     */
    private List<SmallEventDBEntry> cacheEvents(String key) {
        return new SmallEvents(ctx, "CACHE").getSettingFromKey(key);
    }

    @Test
    public void gpsFixesMoreThan100mApartBecomeEvents() {
        // The permission is granted before setup, and the test then expects the GPS listener to be
        // registered.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(GPSLocationListener.get(ctx)));

        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 54.6, -5.93, 10));
        TestSupport.idle();
        // The value is stored as longitude;latitude, the reverse of fix()'s argument order.
        assertEquals("-5.93;54.6", cacheEvents("GPS_LOCATION").get(0).value);
        // Today's last-seen entry keeps the latitude in value2.
        SettingsDBEntry lastSeen = new Settings(ctx).getSettingFromKey(DateUtils.today() + ".gps.lastseen");
        assertEquals("54.6", lastSeen.value2);

        // 54.6 to 54.6005 is about 56 m of latitude, under 100 m, so no event is added. 54.6 to
        // 54.602 is about 222 m and adds the second event.
        home.pause().resume();
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 54.6005, -5.93, 10));
        home.pause().resume();
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 54.602, -5.93, 10));
        TestSupport.idle();
        List<SmallEventDBEntry> events = cacheEvents("GPS_LOCATION");
        assertEquals(2, events.size());
        assertEquals("-5.93;54.602", events.get(1).value);
    }

    @Test
    public void updateLocationInfoTakesTheMostAccurateLastKnownFix() {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Both providers are enabled. GPS reports 5 m accuracy and network 500 m, so the GPS fix
        // must be the one stored.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 54.6, -5.93, 5));
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 54.7, -5.8, 500));

        GPSLocationListener.get(ctx).updateLocationInfo();
        assertEquals("-5.93;54.6", cacheEvents("GPS_LOCATION").get(0).value);
    }

    @Test
    public void aWifiScanStoresTheThreeStrongestNamedNetworks() {
        ServiceController<WiFiListenerService> service = Robolectric.buildService(WiFiListenerService.class).create();
        // Creating the service schedules the Wi-Fi alarm.
        assertTrue(TestSupport.alarmFor(ctx, WiFiAlarmReceiver.class));

        List<ScanResult> results = new ArrayList<>();
        // Five networks. The unnamed one is left out even though it is strongest at -30, and the
        // weakest, at -80, is left out as the fourth named network. The rest are kept strongest
        // first.
        String[][] networks = {{"cafe", "aa:01", "-70"}, {"", "aa:02", "-30"}, {"home", "aa:03", "-40"}, {"office", "aa:04", "-55"}, {"street", "aa:05", "-80"}};
        for (String[] n : networks) {
            ScanResult r = new ScanResult();
            r.SSID = n[0];
            r.BSSID = n[1];
            r.level = Integer.parseInt(n[2]);
            results.add(r);
        }
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(results);
        ctx.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        TestSupport.idle();

        List<SmallEventDBEntry> events = new SmallEvents(ctx, "RAW_ACC").getSettingFromKey("RAW_WIFI_FP");
        // Each network is stored as SSID,BSSID,level followed by a "|", which also comes after the
        // last one.
        assertEquals("home,aa:03,-40|office,aa:04,-55|cafe,aa:01,-70|", events.get(0).value);

        service.destroy();
        // Destroying the service cancels the Wi-Fi alarm.
        assertFalse(TestSupport.alarmFor(ctx, WiFiAlarmReceiver.class));
    }

    @Test
    public void screenOnThenOffBecomesOneLabelEvent() {
        ServiceController<WiFiListenerService> service = Robolectric.buildService(WiFiListenerService.class).create();
        // A screen-off with no earlier screen-on records nothing.
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.idle();
        assertNull(cacheEvents("LABEL"));

        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.idle();
        SmallEventDBEntry event = cacheEvents("LABEL").get(0);
        assertEquals("SCREEN_ON", event.value);
        // The event spans from the screen-on to the screen-off, so its end can't be before its
        // start.
        assertTrue(event.enddate >= event.startdate && event.startdate > 0);

        service.destroy();
        // After destroy, another screen-off adds no event.
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.idle();
        assertEquals(1, cacheEvents("LABEL").size());
    }

    @Test
    public void bootStartsTheServicesTheDataAlarmAndTheHomeScreen() {
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idle();

        assertNotNull(new Settings(ctx).getSettingFromKey("last.service.run"));
        List<String> started = TestSupport.startedServices(ctx);
        assertTrue(started.contains(IMUService.class.getName()));
        assertTrue(started.contains(WiFiListenerService.class.getName()));
        assertTrue(TestSupport.alarmFor(ctx, DataServiceAlarmReceiver.class));
        Intent home = shadowOf(ctx).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The home screen is started from a broadcast, not an activity, which Android allows only
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
