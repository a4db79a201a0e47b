/*
 * Preference screen for flash alert settings, loaded from settings_flash_alerts. On creation it
 * disables the secondary-cities option when secondary alerts are off. Unless a download is
 * running, it also ties the reader switch to whether the cities file passes isCitiesFileReady.
 * Clicks and changes go to FlashTestClickListener and FlashReaderListener, and a sound picked with
 * request code 1001 is saved as a local copy by the ringtone preference.
 */
package com.tordelix.tzevaadom.Settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import app.cities.AlertPrefs;
import app.settings.listeners.FlashReaderListener;
import app.settings.listeners.FlashTestClickListener;
import app.ui.compat.DelegatePreferenceActivity;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;
import com.tordelix.tzevaadom.UI.Elements.RingtonePreference;

public class Flash extends DelegatePreferenceActivity
{
    public static final int defaultValue = 0;
    public Preference selfTestPref;
    public Preference secondaryCitiesPref;
    public SwitchPreference readerPref;
    public RingtonePreference soundPref;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SSEService.SseUtils.applyRtlLayout(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.settings_flash_alerts);

        selfTestPref = findPreference(getString(R.string.selfTestPref));
        secondaryCitiesPref = findPreference(getString(R.string.flashSecondaryCitiesEnabledPref));
        readerPref = (SwitchPreference) findPreference(getString(R.string.flashReaderPref));
        soundPref = (RingtonePreference) findPreference(getString(R.string.flashSoundPref));

        // Each check has its own try, so a failure in the first still lets the reader check run;
        // the listener setup below is not guarded.
        try {
            if(!AlertPrefs.isSecondaryEnabled(this))
                secondaryCitiesPref.setEnabled(false);
        }catch (Exception ignored){}
        try {
            // During a download the file is still incomplete and would fail the size check, so the
            // switch keeps its stored state.
            if (!DownloadObbWorker.isDownloading)
            {
                boolean isReading = AlertPrefs.isFlashReader(this);
                boolean isExists = DownloadObbWorker.isCitiesFileReady(this);
                // A switch that is on, by its own state or through AlertPrefs.isFlashReader, stays
                // on only if the file is ready; with the reader enabled and the file missing, it
                // is turned off. Otherwise it is set off.
                if (readerPref.isChecked() || isReading)
                    readerPref.setChecked(isExists);
                else
                    readerPref.setChecked(false);
            }
        }catch (Exception ignored){}

        selfTestPref.setOnPreferenceClickListener(new FlashTestClickListener(this));
        readerPref.setOnPreferenceChangeListener(new FlashReaderListener(this));
        setVolumeControlStream(AudioManager.STREAM_ALARM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only a successful pick that returned data; errors while saving the copy are
        // ignored.
        if(requestCode == 1001 && resultCode == RESULT_OK && data != null){
            try{
                Uri uri = data.getData();
                soundPref.saveLocalCopy(uri);
            } catch(Exception ignored){}

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SSEService.SseUtils.applyRtlLayout(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        SSEService.SseUtils.applyRtlLayout(this);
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
