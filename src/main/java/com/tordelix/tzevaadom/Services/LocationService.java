package com.tordelix.tzevaadom.Services;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.cities.AlertPrefs;

import com.tordelix.tzevaadom.R;

/**
 * Foreground service that follows the device's location for location alerts. The last fix is kept
 * in lastLocation, and each change is told to the app's own package with an "onLocationChange"
 * broadcast whose "locationError" is true while no location can be had (no permission, or every
 * location provider off).
 */
public class LocationService extends Service implements LocationListener {
    public static final String CHANNEL_ID = "LOCATION_SERVICE_CHANNEL";
    public static final int NOTIFICATION_ID = 500;
    // Updates come at most once a minute, or after 100 metres.
    public static final long MIN_TIME_MS = 60 * 1000;
    public static final float MIN_DISTANCE_M = 100;
    public static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    public static Location lastLocation;

    public LocationManager locationManager;

    /**
     * Starts the service. A running one requests its updates again and reports the last fix, so
     * this also serves as a restart. Without the location permission only the error is told.
     */
    public static void startService(Context context) {
        if (!hasPermission(context)) {
            broadcast(context, true);
            return;
        }
        ContextCompat.startForegroundService(context, new Intent(context, LocationService.class));
    }

    public static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tells the app's own receivers (LocationSettings) that the location or its state changed.
     */
    public static void broadcast(Context context, boolean locationError) {
        Intent intent = new Intent("onLocationChange");
        intent.setPackage(context.getPackageName());
        intent.putExtra("locationError", locationError);
        context.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground();
        // Nothing to follow while location alerts are off or the permission was taken back.
        if (!AlertPrefs.isLocationAlertsEnabled(this) || !hasPermission(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        for (String provider : PROVIDERS) {
            if (!locationManager.getAllProviders().contains(provider))
                continue;
            Location known = locationManager.getLastKnownLocation(provider);
            if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime()))
                lastLocation = known;
            // A provider that is off now is still asked, so turning it on later is heard.
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
        }
        broadcast(this, !isAnyProviderEnabled());
        return START_STICKY;
    }

    public void startInForeground() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.locationServiceChannel), NotificationManager.IMPORTANCE_MIN);
            manager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(getString(R.string.locationAlerts))
                .setContentText(getString(R.string.locationServiceContent))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else
            startForeground(NOTIFICATION_ID, builder.build());
    }

    public boolean isAnyProviderEnabled() {
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider))
                return true;
        }
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        broadcast(this, false);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        broadcast(this, false);
    }

    @Override
    public void onProviderDisabled(String provider) {
        broadcast(this, !isAnyProviderEnabled());
    }

    @Override
    public void onDestroy() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
        super.onDestroy();
    }
}
