/*
 * Shows the instruction alert settings, inflated from R.xml.settings_instruction_alerts. onCreate
 * greys out the secondary cities option when secondary alerts are off, makes the reader switch
 * agree with the cities file, and attaches the test and reader listeners. onActivityResult stores
 * a picked ending sound.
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

import app.settings.listeners.InstructionTestClickListener;
import app.settings.listeners.InstructionReaderListener;
import app.cities.AlertPrefs;
import app.ui.compat.DelegatePreferenceActivity;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;
import com.tordelix.tzevaadom.UI.Elements.RingtonePreference;

public class Instruction extends DelegatePreferenceActivity {

    public static final int defaultValue = 0;
    public Preference selfTestPreference, secondaryCitiesPreference;
    public SwitchPreference readerPreference;
    public RingtonePreference endingSoundPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SseUtils.applyRtlLayout(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.settings_instruction_alerts);
        selfTestPreference = findPreference(getString(R.string.selfTestPref));
        secondaryCitiesPreference = findPreference(getString(R.string.instructionSecondaryCitiesEnabledPref));
        readerPreference = (SwitchPreference) findPreference(getString(R.string.instructionReaderPref));
        endingSoundPreference = (RingtonePreference) findPreference(getString(R.string.instructionEndingSoundPref));

        // Disable secondary preference if disabled.
        try {
            // Secondary cities can be edited only while secondary alerts are enabled. If reading
            // that flag fails, the option stays enabled.
            if (!AlertPrefs.isSecondaryEnabled(this))
                secondaryCitiesPreference.setEnabled(false);
        } catch (Exception ex) {
        }

        try {
            // Skipped while a download runs. Otherwise the reader stays on only if it was on, by
            // switch or by the stored instruction reader flag, and the cities file is ready. For
            // example, switch off, flag on and file ready gives on, while the same with the file
            // not ready gives off.
            if (!DownloadObbWorker.isDownloading) {
                boolean instructionReader = AlertPrefs.isInstructionReader(this);
                boolean obbReader = DownloadObbWorker.isCitiesFileReady(this);
                // Don't enable reader if both aren't active.
                if (readerPreference.isChecked() || instructionReader)
                    readerPreference.setChecked(obbReader);
                else
                    readerPreference.setChecked(false);
            }
        } catch (Exception ex) {
        }

        selfTestPreference.setOnPreferenceClickListener(new InstructionTestClickListener(this));
        readerPreference.setOnPreferenceChangeListener(new InstructionReaderListener(this));
        // The volume keys adjust the alarm stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_ALARM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A 1001 result with RESULT_OK and data passes the chosen URI to the ending sound
        // preference, and any failure is ignored.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    Uri selectedUri = data.getData();
                    endingSoundPreference.saveLocalCopy(selectedUri);
                } catch (Exception ex) {
                }
            }
        }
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
    }

    @Override
    public void onResume() {
        super.onResume();
        // The layout direction is reapplied on every resume, as well as in onCreate and after
        // configuration changes.
        SseUtils.applyRtlLayout(this);
    }

}
