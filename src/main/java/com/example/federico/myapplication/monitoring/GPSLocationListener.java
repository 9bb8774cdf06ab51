/*
 * A process-wide singleton that turns location fixes into GPS_LOCATION events in the CACHE store.
 * A fix is recorded when no earlier point is known or when it lies more than 0.1 km from the
 * reference point. Fixes arrive through onLocationChanged, which then removes this listener from
 * updates, or through updateLocationInfo, which picks the most accurate last-known fix. Both paths
 * look up the locality when a network is connected. They compare against the in-memory location
 * or, failing that, today's .gps.lastseen setting. A recorded fix updates the memory copy and that
 * setting.
 */
package com.example.federico.myapplication.monitoring;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.example.federico.myapplication.DateUtils;
import com.example.federico.myapplication.persistence.Settings;
import com.example.federico.myapplication.persistence.SettingsDBEntry;
import com.example.federico.myapplication.persistence.SmallEvents;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GPSLocationListener implements LocationListener
{
    private Context mContext;

    private Location lastKnownLocation;

    private Long lklTimestamp;

    private String sCityName;

    /**
     * Created on the first get; later calls reuse it and ignore their context.
     */
    private static GPSLocationListener instance = null;

    /**
     * Set true by the first onLocationChanged and not reset anywhere in this class.
     */
    private boolean bRegistered = false;

    private GPSLocationListener( Context context )
    {
        mContext = context;
        bRegistered = false;
    }

    public static GPSLocationListener get( Context context )
    {
        if(instance == null)
            instance = new GPSLocationListener( context );
        return instance;
    }

    public String getLastKnownCityName()
    {
        return sCityName;
    }

    public Location getLastKnownLocation()
    {
        return lastKnownLocation;
    }

    public Long getLastKnownLocationTimestamp()
    {
        return lklTimestamp;
    }

    public boolean isbRegistered()
    {
        return bRegistered;
    }

    @Override
    public void onLocationChanged(Location loc)
    {
        // Set before the permission check, so it is set even when the method returns early.
        bRegistered = true;

     LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        // Unregisters this listener, so only one fix is handled per registration.
        locationManager.removeUpdates(this);

        // Stays empty when there is no network, no address or an IOException; otherwise it takes
        // the locality returned by the geocoder.
        String cityName="";
        Geocoder gcd = new Geocoder(mContext, Locale.getDefault());
        try
        {

            ConnectivityManager cm =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            boolean bConnected = netInfo != null && netInfo.isConnected();

            if(bConnected == true)
            {
                List<Address> addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                if (addresses.size() > 0)
                {
                    cityName = addresses.get(0).getLocality();
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.e("GPS",e.getMessage());
        }

        sCityName = cityName;

        Settings st = new Settings(mContext);
        double distance = 0;
        // Fixes within 0.1 km leave lastKnownLocation unchanged, so each comparison is against the
        // last recorded point. Three fixes 60 m apart along a line record only the third one,
        // which is 120 m from the first.
        if(lastKnownLocation != null)
        {
            distance = getDistance(lastKnownLocation, loc);
            if (distance > 0.1)
            {
                lastKnownLocation = loc;
                // Timestamps are Unix seconds, and the same value is passed as both start and end
                // of the event.
                lklTimestamp = System.currentTimeMillis() / 1000;
                SmallEvents cache = new SmallEvents(mContext, "CACHE");
                // Longitude comes first, matching the lon;lat format, and the setting stores
                // longitude in value1 and latitude in value2.
                String value = String.valueOf(loc.getLongitude()) + ";" + String.valueOf(loc.getLatitude());
                cache.newEvent("GPS_LOCATION", value, "lon;lat", lklTimestamp, lklTimestamp);
                st.newSetting( DateUtils.today() + ".gps.lastseen", String.valueOf(loc.getLongitude()), String.valueOf(loc.getLatitude()) );
            }
        }
        else
        {

            // check the last location from the database
            SettingsDBEntry lkldb = st.getSettingFromKey(DateUtils.today() + ".gps.lastseen" );
            // With nothing in memory, today's stored point decides. If no point is stored for
            // today, the fix is always recorded.
            boolean bsend = false;
            if( lkldb != null )
            {
                Location locdb = new Location("DB_PROVIDER");
                locdb.setLongitude( Double.parseDouble( lkldb.value1 ) );
                locdb.setLatitude( Double.parseDouble( lkldb.value2 ) );

                distance = getDistance(locdb, loc);
                // A fix within 0.1 km of the stored point leaves lastKnownLocation null, so the
                // next fix is also checked against the stored setting.
                if(distance > 0.1)
                    bsend = true;
            }
            else
                bsend = true;

            if(bsend == true)
            {
                lastKnownLocation = loc;
                lklTimestamp = System.currentTimeMillis() / 1000;
                SmallEvents cache = new SmallEvents(mContext, "CACHE");
                String value = String.valueOf(loc.getLongitude()) + ";" + String.valueOf(loc.getLatitude());
                cache.newEvent("GPS_LOCATION", value, "lon;lat", lklTimestamp, lklTimestamp);

                st.newSetting( DateUtils.today() + ".gps.lastseen", String.valueOf(loc.getLongitude()), String.valueOf(loc.getLatitude()) );
            }
        }

        // The logged distance stays 0 when no comparison was made.
        Log.d("GPS", "long: " + loc.getLongitude() + " lat: " + loc.getLatitude() + " dist: " + distance);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Polls rather than waiting for a callback, then runs the same geocode, compare and record
     * steps as onLocationChanged. It returns without change when permission is missing or no
     * provider has a fix. The outer catch drops any exception.
     */
    public void updateLocationInfo()
    {
        try
        {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }

            List<String> providers = locationManager.getProviders(true);
            Location bestLocation = null;
            // pick the most accurate last known location among enabled providers
            for (String provider : providers) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                // getAccuracy is a radius in metres, so smaller wins: a fix at 12 beats one at 40.
                if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = l;
                }
            }
            if (bestLocation == null) {
                return;
            }

            Location loc = bestLocation;

            String cityName = "";
            Geocoder gcd = new Geocoder(mContext, Locale.getDefault());
            try {


                ConnectivityManager cm =
                        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                boolean bConnected = netInfo != null && netInfo.isConnected();
                if (bConnected == true) {
                    List<Address> addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                    if (addresses.size() > 0) {
                        System.out.println(addresses.get(0).getLocality());
                        cityName = addresses.get(0).getLocality();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("GPS", e.getMessage());
            }

            sCityName = cityName;

            Settings st = new Settings(mContext);
            double distance = 0;
            if (lastKnownLocation != null) {
                distance = getDistance(lastKnownLocation, loc);
                if (distance > 0.1) {
                    lastKnownLocation = loc;
                    lklTimestamp = System.currentTimeMillis() / 1000;
                    SmallEvents cache = new SmallEvents(mContext, "CACHE");
                    String value = String.valueOf(loc.getLongitude()) + ";" + String.valueOf(loc.getLatitude());
                    cache.newEvent("GPS_LOCATION", value, "lon;lat", lklTimestamp, lklTimestamp);
                    st.newSetting(DateUtils.today() + ".gps.lastseen", String.valueOf(loc.getLongitude()), String.valueOf(loc.getLatitude()));
                }
            } else {

                // check the last location from the database
                SettingsDBEntry lkldb = st.getSettingFromKey(DateUtils.today() + ".gps.lastseen");
                boolean bsend = false;
                if (lkldb != null) {
                    Location locdb = new Location("DB_PROVIDER");
                    locdb.setLongitude(Double.parseDouble(lkldb.value1));
                    locdb.setLatitude(Double.parseDouble(lkldb.value2));

                    distance = getDistance(locdb, loc);
                    if (distance > 0.1)
                        bsend = true;
                } else
                    bsend = true;

                if (bsend == true) {
                    lastKnownLocation = loc;
                    lklTimestamp = System.currentTimeMillis() / 1000;
                    SmallEvents cache = new SmallEvents(mContext, "CACHE");
                    String value = String.valueOf(loc.getLongitude()) + ";" + String.valueOf(loc.getLatitude());
                    cache.newEvent("GPS_LOCATION", value, "lon;lat", lklTimestamp, lklTimestamp);

                    st.newSetting(DateUtils.today() + ".gps.lastseen", String.valueOf(loc.getLongitude()), String.valueOf(loc.getLatitude()));
                }
            }

            Log.d("GPS", "long: " + loc.getLongitude() + " lat: " + loc.getLatitude() + " dist: " + distance);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Haversine distance in km on a sphere of radius 6371 km. Points 0.001° of latitude apart give
     * about 0.111 km, just over the 0.1 threshold.
     */
    public double getDistance(Location l1, Location l2)
    {
        double lat1 = l1.getLatitude();
        double lat2 = l2.getLatitude();
        double lon1 = l1.getLongitude();
        double lon2 = l2.getLongitude();

        double R = 6371; // km
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
        // a is the squared half-chord, and c is the central angle in radians.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }
}
