/*
 * Wraps LocationManager to supply a device position over the GPS and network providers.
 * fetchLocation first checks canGetLocation, then registers this object for updates on every
 * enabled provider and keeps the newest last-known fix among them; later fixes arrive through
 * onLocationChanged and overwrite the stored one. getLatitude and getLongitude read that stored
 * fix and give 0 until one exists. Registration lasts until stopUsingGps removes this listener.
 */
package co.kr.tordeno.unospay.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

/**
 * 단말의 위치. 위치 권한이 있고 GPS 나 네트워크 위치가 켜져 있을 때만 위치를 얻는다.
 */
public class GpsInfo implements LocationListener {

    /**
     * Both providers are tried in fetchLocation; canGetLocation needs only one of them enabled.
     */
    public static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    public Context context;
    public LocationManager locationManager;
    public Location location;

    public GpsInfo(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True only when ACCESS_FINE_LOCATION is granted and at least one provider in PROVIDERS is
     * enabled; coarse permission alone gives false.
     */
    public boolean canGetLocation() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    // 마지막으로 알려진 위치를 읽고 위치 갱신을 받기 시작한다.
    public void fetchLocation() {
        if (!canGetLocation()) {
            return;
        }
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                // Asks for updates no more often than every 60000 ms and 10 m, delivered on the
                // main looper, so onLocationChanged runs on the UI thread.
                locationManager.requestLocationUpdates(provider, 60000, 10, this, Looper.getMainLooper());
                Location last = locationManager.getLastKnownLocation(provider);
                // Keeps whichever fix is newer. Example: a GPS fix at time 1000 and a network fix
                // at 2000 leave the network fix; a null last-known location never replaces the
                // stored one.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        }
    }

    public void stopUsingGps() {
        locationManager.removeUpdates(this);
    }

    // 위치 설정 화면을 연다.
    public void requestLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK lets the settings screen start from a non-Activity context such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public double getLatitude() {
        // 0 stands for no fix here and cannot be told apart from a real zero coordinate by the
        // value alone.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Replaces the stored fix without the time comparison fetchLocation makes.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
