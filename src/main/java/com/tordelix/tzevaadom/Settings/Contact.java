/*
 * Shows a contact form whose send button is enabled only while the email matches the platform
 * email pattern, the name is non-empty and the message has 1 to 1000 characters. Send clicks go to
 * ContactSendClickListener. ReportTask posts a JSON body to UrlConfig.contactUrl, reads a boolean
 * "ok" from the reply, and then shows either a success dialog wired to ContactBackClickListener or
 * an error dialog. buildDiagnostics assembles a JSON report from alert preferences, permissions,
 * service states and device details.
 */
package com.tordelix.tzevaadom.Settings;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.cities.AlertPrefs;
import app.core.mute.SoundPlayer;
import app.core.net.AlertsApi;
import app.config.UrlConfig;
import app.settings.listeners.ContactBackClickListener;
import app.settings.listeners.ContactSendClickListener;

import com.google.android.material.textfield.TextInputEditText;
import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.Monitor;
import com.tordelix.tzevaadom.SSE.SSEService;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;
import com.tordelix.tzevaadom.Services.LocationService;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact extends AppCompatActivity
{
    public TextInputEditText emailInput;
    public TextInputEditText nameInput;
    public TextInputEditText messageInput;
    public Button sendButton;

    /**
     * Shared by all three fields, so an edit to any of them re-evaluates the whole rule; only
     * onTextChanged acts. With a valid email and name but a 1001-character message, the button
     * stays disabled.
     */
    public TextWatcher textWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            sendButton.setEnabled(emailInput.getText().length() != 0 &&
                    Patterns.EMAIL_ADDRESS.matcher(emailInput.getText()).matches() &&
                    nameInput.getText().length() != 0 &&
                    messageInput.getText().length() != 0 &&
                    messageInput.getText().length() <= 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SseUtils.applyRtlLayout(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.contact));
        setContentView(R.layout.contact_us);

        emailInput = findViewById(R.id.Email);
        nameInput = findViewById(R.id.Name);
        messageInput = findViewById(R.id.Message);
        sendButton = findViewById(R.id.btnSend);
        // Stays disabled until the first edit, because the watcher runs only on text changes.
        sendButton.setEnabled(false);

        emailInput.addTextChangedListener(textWatcher);
        nameInput.addTextChangedListener(textWatcher);
        messageInput.addTextChangedListener(textWatcher);
        sendButton.setOnClickListener(new ContactSendClickListener(this));

        // Volume keys on this screen adjust the alarm stream.
        setVolumeControlStream(AudioManager.STREAM_ALARM);
    }

    /**
     * Sends the body given at construction; the String params passed to execute are not read.
     */
    public class ReportTask extends AsyncTask<String, Integer, Boolean>
    {
        public final Contact contact = Contact.this;
        public JSONObject reportBody;
        public ReportTask(JSONObject reportBody){
            this.reportBody = reportBody;
        }

        @Override
        public Boolean doInBackground(String... param) {
            Boolean isSuccess;
            try {
                // Runs off the UI thread. An IOException, or a reply that is not a JSON object
                // with a boolean "ok", yields false.
                String response = AlertsApi.httpPost(Contact.this, UrlConfig.contactUrl, reportBody.toString());
                isSuccess = new JSONObject(response).getBoolean("ok");
            } catch (IOException | JSONException e ) {
                isSuccess = false;
            }
            return isSuccess;
        }

        @Override
        public void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            // Restores the button label whatever the outcome. After a success the button stays
            // disabled until a field is edited again; after a failure it is re-enabled so the user
            // can retry.
            sendButton.setText(getString(R.string.reportProblem));
            if (isSuccess){
                sendButton.setEnabled(false);
                SseUtils.showAlertDialog(null, getString(R.string.sentSuccessfully), Contact.this, new ContactBackClickListener(this));
            }
            else {
                sendButton.setEnabled(true);
                SseUtils.showAlertDialog(getString(R.string.error), getString(R.string.apiRequestFailed), Contact.this, null);
            }
        }

    }

    /**
     * Returns one object with nested groups primary, secondary, location, flash, muteAlerts,
     * permissions, servicesStatus and app, plus three top-level flags. All puts share one try, so
     * a JSONException stops at that put and returns what was filled so far; the groups are
     * attached only at the end, so an early failure returns a body without any of them.
     */
    public JSONObject buildDiagnostics(){
        JSONObject reportBody = new JSONObject();
        JSONObject primary = new JSONObject();
        JSONObject secondary = new JSONObject();
        JSONObject location = new JSONObject();
        JSONObject flash = new JSONObject();
        JSONObject muteAlerts = new JSONObject();
        JSONObject permissions = new JSONObject();
        JSONObject servicesStatus = new JSONObject();
        JSONObject appInfo = new JSONObject();

        try{
            primary.put("enabled", AlertPrefs.isEnabled(this));
            secondary.put("enabled", AlertPrefs.isSecondaryEnabled(this));
            location.put("enabled", AlertPrefs.isLocationAlertsEnabled(this));
            // The defaults differ: flash counts as on when its preference is unset, and
            // secondary-city flash counts as off.
            flash.put("enabled", SseUtils.getPreferences(this).getBoolean(getString(R.string.flashPref), true));
            flash.put("secondaryEnabled", SseUtils.getPreferences(this).getBoolean(getString(R.string.flashSecondaryCitiesEnabledPref), false));

            primary.put("reading", AlertPrefs.isReader(this));
            secondary.put("reading", AlertPrefs.isSecondaryReader(this));
            location.put("reading", AlertPrefs.isLocationReader(this));

            primary.put("overrideSilent", AlertPrefs.isSilentOverride(this));
            secondary.put("overrideSilent", AlertPrefs.isSecondarySilentOverride(this));
            location.put("overrideSilent", AlertPrefs.isLocationSilentOverride(this));
            flash.put("overrideSilent", AlertPrefs.isFlashSilentOverride(this));
            primary.put("vibrate", AlertPrefs.getVibrate(this));
            secondary.put("vibrate", AlertPrefs.getSecondaryVibrate(this));
            location.put("vibrate", AlertPrefs.getLocationVibrate(this));
            flash.put("vibrate", AlertPrefs.getFlashVibrate(this));
            primary.put("volume", AlertPrefs.getVolume(this));
            secondary.put("volume", AlertPrefs.getSecondaryVolume(this));
            location.put("volume", AlertPrefs.getLocationVolume(this));
            flash.put("volume", AlertPrefs.getFlashVolume(this));

            location.put("maxDistance", LocationSettings.getMaxDistance(this, -1.0F));
            Location lastLocation = LocationService.lastLocation;
            // The device location is included only when LocationService holds one, as a [latitude,
            // longitude] array; maxDistance falls back to -1.0.
            if(lastLocation != null)
            {
                JSONArray lastLocationArr = new JSONArray();
                lastLocationArr.put(lastLocation.getLatitude());
                lastLocationArr.put(lastLocation.getLongitude());
                location.put("lastDeviceLocation", lastLocationArr);
            }
            primary.put("cities", AlertPrefs.getSelectedCities(this));
            primary.put("areas", AlertPrefs.getSelectedRegions(this));
            secondary.put("secondaryCities", AlertPrefs.getSelectedSecondaryCities(this));

            // autoStartProblem is sent as a boolean: true whenever getAutoStartIntent returns
            // non-null.
            permissions.put("ignoreBatteryOptimization", Monitor.isBatteryOptimizationIgnored(this));
            permissions.put("autoStartProblem", Monitor.getAutoStartIntent(this) != null);
            permissions.put("location", SseUtils.hasLocationPermissions(this));
            permissions.put("gpsEnabled", SseUtils.isGpsEnabled(this));
            servicesStatus.put("wsService", Monitor.isServiceRunning(this, SSEService.class));
            servicesStatus.put("location", Monitor.isServiceRunning(this, LocationService.class));

            appInfo.put("androidSDK", Build.VERSION.SDK_INT);
            appInfo.put("androidVersion", Build.VERSION.RELEASE);
            appInfo.put("manufacturer", Build.MANUFACTURER);
            appInfo.put("model", Build.MODEL);
            appInfo.put("platformVersion", AlertPrefs.getAppVersion(this));

            reportBody.put("drillsAlerts", AlertPrefs.isDrillEnabled(this));
            reportBody.put("history24hours", SseUtils.getPreferences(this).getBoolean(getString(R.string.alert24), false));
            // isCitiesFileReady also deletes the other reading files, so building this report does
            // so too.
            reportBody.put("readingFileExists", DownloadObbWorker.isCitiesFileReady(this));

            muteAlerts.put("isAlertsMuted", SoundPlayer.isMuted(this));
            muteAlerts.put("alertsMutedLastTime", SoundPlayer.getMuteUntil(this));

            reportBody.put("primary", primary);
            reportBody.put("secondary", secondary);
            reportBody.put("location", location);
            reportBody.put("flash", flash);
            reportBody.put("muteAlerts", muteAlerts);
            reportBody.put("permissions", permissions);
            reportBody.put("servicesStatus", servicesStatus);
            reportBody.put("app", appInfo);
        }
        catch (JSONException ignored){}
        return reportBody;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The RTL layout is applied again on configuration change and on resume, as well as in
        // onCreate.
        SseUtils.applyRtlLayout(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        SseUtils.applyRtlLayout(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
