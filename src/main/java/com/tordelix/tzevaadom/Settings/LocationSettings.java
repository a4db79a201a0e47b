/*
 * Shows the location-based alert settings. Turning these alerts on goes through
 * requestLocationPermissions, a chain that checks notification permission, fine location,
 * background location on Android Q and later, and GPS, and stops at the first step that is
 * missing. Each location or GPS step that fails uploads location alerts as off through
 * LocationToggleTask, and passing every step uploads them as on. Permission results, the GPS
 * settings result, location-error broadcasts and each resume with alerts on run the chain again.
 * The task uploads only when the stored flag differs, then updates the switch or the stored value,
 * starts or stops LocationService, and restarts monitoring.
 */
package com.tordelix.tzevaadom.Settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import app.settings.listeners.LocationReaderListener;
import app.settings.listeners.NearbyAlertClickListener;
import app.settings.listeners.ExitDialogClickListener;
import app.settings.listeners.LocationServiceRestartListener;
import app.settings.listeners.LocationToggleChangeListener;
import app.settings.listeners.SliderValueListener;
import app.cities.AlertPrefs;
import app.cities.CityData;
import app.core.model.AlertArea;
import app.core.net.AlertsApi;
import app.ui.compat.DelegatePreferenceActivity;

import com.tordelix.tzevaadom.Notifications;
import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.Monitor;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;
import com.tordelix.tzevaadom.Services.LocationService;
import com.tordelix.tzevaadom.UI.Elements.RingtonePreference;
import com.tordelix.tzevaadom.UI.Elements.SliderPreference;

import java.util.ArrayList;

/**
 * Location alert settings. The switch field is static so LocationToggleTask can update it from any
 * activity; it holds the last resumed screen's switch until that screen is destroyed, and when it
 * is null the task writes the preference directly instead.
 */
public class LocationSettings extends DelegatePreferenceActivity {
    public static SwitchPreference alertsPreference;

    public SwitchPreference readerPreference;
    public Preference selfTestPreference;
    public SliderPreference maxDistancePreference;
    public RingtonePreference soundPreference;
    public Preference nearbyCitiesPreference;
    public int nextTestThreat = 0;
    public BroadcastReceiver locationReceiver;

    /**
     * Lists the areas near LocationService.lastLocation, leaving out nationwide ones. Two nearby
     * areas named A and B give "A, B", and when none remain it returns the noNearbyCities text.
     */
    public static String getNearbyCitiesText(Context context) {
        ArrayList<String> cities = new ArrayList<>();
        for (AlertArea area : CityData.findNearbyCities(LocationService.lastLocation, context)) {
            if (area.nationwide)
                continue;
            cities.add(area.getName(context));
        }
        if (cities.isEmpty())
            return context.getString(R.string.noNearbyCities);
        else
            return TextUtils.join(", ", cities);
    }

    public static void requestLocationPermissions(final Activity activity) {
        // The notification permission is checked first. When it is missing, it is requested and
        // the method returns without changing the location alert state. In LocationSettings its
        // result enters this chain again through onRequestPermissionsResult.
        if (!Notifications.hasNotificationPermission(activity)) {
            Notifications.requestNotificationPermission(activity);
            return;
        }
        // Verify location permission.
        boolean hasLocationPermission = (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        // A missing fine-location permission shows an explanation dialog whose button requests it
        // with code 1. Location alerts are turned off at once, without waiting for the dialog.
        if (!hasLocationPermission) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(R.string.GPSPermissionDesc).setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            }).create();
            alertDialog.show();
            LocationToggleTask task = new LocationToggleTask(activity, false);
            task.execute();
        }
        // Verify background permission if needed.
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !SseUtils.hasBackgroundLocationPermission(activity)) {
            // On Android Q and later background location is also required, and it is handled the
            // same way with the same request code.
            AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(R.string.GPSPermissionDesc).setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1);
                }
            }).create();
            alertDialog.show();
            LocationToggleTask task = new LocationToggleTask(activity, false);
            task.execute();
        }
        // Enable location services if needed.
        else if (!SseUtils.isGpsEnabled(activity)) {
            // With the permissions granted but GPS off, the dialog's button opens the system
            // location settings with request code 1, and alerts are turned off in the meantime.
            AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(R.string.enableGPSDesc).setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Checked again at click time, since GPS may have been turned on while the
                    // dialog was open.
                    if (!SseUtils.isGpsEnabled(activity)) {
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                    }
                }
            }).create();
            alertDialog.show();
            LocationToggleTask task = new LocationToggleTask(activity, false);
            task.execute();
        } else {
            // Every check passed, so location alerts are turned on.
            LocationToggleTask task = new LocationToggleTask(activity, true);
            task.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.settings_location_alerts);
        alertsPreference = (SwitchPreference) findPreference(getString(R.string.locationAlertsPref));
        readerPreference = (SwitchPreference) findPreference(getString(R.string.locationReaderPref));
        selfTestPreference = findPreference(getString(R.string.selfTestPref));
        maxDistancePreference = (SliderPreference) findPreference(getString(R.string.maxDistancePref));
        soundPreference = (RingtonePreference) findPreference(getString(R.string.locationSoundPref));
        nearbyCitiesPreference = findPreference(getString(R.string.nearbyCitiesPref));
        // A checked reader switch is made to match whether the cities file is ready, unless a
        // download is running.
        if (readerPreference.isChecked() && !DownloadObbWorker.isDownloading)
            readerPreference.setChecked(DownloadObbWorker.isCitiesFileReady(this));
        updateSummaries();
        maxDistancePreference.setOnPreferenceChangeListener(new LocationServiceRestartListener(this));
        alertsPreference.setOnPreferenceChangeListener(new LocationToggleChangeListener(this));
        maxDistancePreference.valueListener = new SliderValueListener(this);
        readerPreference.setOnPreferenceChangeListener(new LocationReaderListener(this));
        selfTestPreference.setOnPreferenceClickListener(new NearbyAlertClickListener(this));
        // If Google Play services are not usable, an error dialog is shown whose button handler is
        // an ExitDialogClickListener for this activity.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        boolean success = (resultCode == ConnectionResult.SUCCESS);
        if (!success)
            SseUtils.showAlertDialog(getString(R.string.error), getString(R.string.noGooglePlayServices), this, new ExitDialogClickListener(this));
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateSummaries();
                // A broadcast flagged with locationError runs the permission chain again only
                // while alerts are on, and that turns them off if a step is now missing.
                Boolean error = intent.getBooleanExtra("locationError", false);
                if (error && alertsPreference.isChecked()) {
                    requestLocationPermissions(LocationSettings.this);
                }
            }
        };
        // The receiver is registered in onResume and unregistered in onPause.

        setVolumeControlStream(AudioManager.STREAM_ALARM);
    }

    /**
     * An overrideValue other than -1 replaces the stored value. The float is multiplied by 10 and
     * truncated, so 0.025 gives 0, which is shown as "nearby", and 2.5 gives 25.
     */
    public static int getMaxDistance(Context context, float overrideValue) {
        // With nothing stored, the default 0.025 is used, which truncates to 0.
        float maxDistance = SseUtils.getPreferences(context).getFloat(context.getString(R.string.maxDistancePref), 0.025f);
        if (overrideValue != -1.0f)
            maxDistance = overrideValue;
        int min = (int) (maxDistance * 10);
        return min;
    }

    public final String getMaxDistanceText(float overrideValue) {
        int min = getMaxDistance(this, overrideValue);
        // A result of 0 is shown as the nearby string instead of a number. Otherwise an override
        // of 1.0, for example, gives text ending in "(10 ", the kilometer string and ")".
        if (min == 0)
            return getString(R.string.maxDistanceDesc) + "\r\n\r\n" + "(" + getString(R.string.nearbyString) + ")";
        return getString(R.string.maxDistanceDesc) + "\r\n\r\n" + "(" + getMaxDistance(this, overrideValue) + " " + getString(R.string.kilometer) + ")";
    }

    public final void updateSummaries() {
        maxDistancePreference.setSummary(getMaxDistanceText(-1.0f));
        String nearbyText = "";
        // Nearby areas are listed only while location alerts are on. Otherwise the summary is set
        // to an empty string.
        if(alertsPreference.isChecked())
            nearbyText = getNearbyCitiesText(this);
        nearbyCitiesPreference.setSummary(nearbyText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    Uri selectedUri = data.getData();
                    soundPreference.saveLocalCopy(selectedUri);
                } catch (Exception ex) {
                }
            }
        }
        // Back from the location settings screen opened by the GPS step: check the chain again,
        // unless alerts are on, when onResume checks it.
        if (requestCode == 1 && !alertsPreference.isChecked())
            requestLocationPermissions(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SseUtils.applyRtlLayout(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume.
        unregisterReceiver(locationReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets go of this screen's switch unless a newer screen holds the field.
        if (alertsPreference == findPreference(getString(R.string.locationAlertsPref)))
            alertsPreference = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // Request code 1 covers the location permission requests (the GPS settings screen comes
        // back through onActivityResult). Either that result or the notification permission
        // result runs the chain again to check the next step; while alerts are on, onResume,
        // which follows, runs it instead.
        if ((requestCode == 1 || requestCode == Notifications.permissionRequestCode) && !alertsPreference.isChecked()) {
            requestLocationPermissions(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Points the static field at this screen's switch first, so that toggle tasks finishing
        // while this screen is in front update the visible switch.
        alertsPreference = (SwitchPreference) findPreference(getString(R.string.locationAlertsPref));
        // From Android O on, the receiver for the onLocationChange action is registered with the
        // RECEIVER_NOT_EXPORTED flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(locationReceiver, new IntentFilter("onLocationChange"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(locationReceiver, new IntentFilter("onLocationChange"));
        updateSummaries();
        // With alerts on, every resume runs the chain again. If everything is still granted, the
        // task finds the stored flag already on and skips the upload, but still starts
        // LocationService and restarts monitoring.
        if (alertsPreference.isChecked()) {
            requestLocationPermissions(this);
        }
    }

    /**
     * Static so that requestLocationPermissions can start it from any activity. It reaches the
     * switch only through the static alertsPreference field.
     */
    public static class LocationToggleTask extends AsyncTask<String, String, Boolean> {
        public Context context;
        public boolean enabled;

        public LocationToggleTask(Context context, boolean enabled) {
            super();
            this.context = context;
            this.enabled = enabled;
        }

        @Override
        public Boolean doInBackground(String... params) {
            // Nothing is uploaded when the stored flag already equals the requested one; for
            // example, stored off and requested off returns true at once.
            if (AlertPrefs.isLocationAlertsEnabled(this.context) == enabled) {
                return true;
            } else {
                // Otherwise it uploads the requested location flag with the stored enabled and
                // secondary flags, plus four null arguments.
                return AlertsApi.uploadAlertSettings(this.context, AlertPrefs.isEnabled(this.context), this.enabled,
                        AlertPrefs.isSecondaryEnabled(this.context), null,
                        null, null, null);
            }
        }

        @Override
        public void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // When no screen holds the switch, the value is written to shared preferences
                // instead, so the next screen inflates with it.
                if (alertsPreference != null) {
                    alertsPreference.setChecked(enabled);
                } else {
                    android.content.SharedPreferences prefs = SseUtils.getPreferences(context);
                    android.content.SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(context.getString(R.string.locationAlertsPref), enabled);
                    editor.apply();
                }
                // Turning on starts LocationService. Turning off stops it, and a failure to stop
                // is only printed.
                if (enabled)
                    LocationService.startService(context);
                else {
                    try {
                        context.stopService(new Intent(context, LocationService.class));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                Monitor.restartMonitoring(context);
            } else {
                // On failure no local state changes, and an error dialog is shown using the
                // context the task was created with.
                SseUtils.showAlertDialog(context.getString(R.string.error), context.getString(R.string.apiRequestFailed), context, null);
            }
        }

    }

}
