/*
 * Handles a change to the location reader switch. When the user turns it on from off, the OBB
 * download starts, and the callback sets the switch to the download result, so the reader stays
 * enabled only after a successful download.
 */
package app.settings.listeners;

import android.preference.Preference;
import android.preference.SwitchPreference;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;
import com.tordelix.tzevaadom.Settings.LocationSettings;

public class LocationReaderListener implements Preference.OnPreferenceChangeListener {
    public final LocationSettings settings;

    public LocationReaderListener(LocationSettings settings) {
        this.settings = settings;
    }

    @Override // android.preference.Preference.OnPreferenceChangeListener
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // isChecked reflects the value from before the change, because change listeners run before
        // the preference saves newValue.
        if (!this.settings.readerPreference.isChecked()) {
            DownloadObbWorker.startDownload(this.settings, new DownloadObbWorker.ObbDownloadCallback() {
                @Override // com.tordelix.tzevaadom.Services.DownloadObbWorker.ObbDownloadCallback
                public void onDownloadResult(boolean success) {
                    SwitchPreference switchPreference = LocationReaderListener.this.settings.readerPreference;
                    // If LocationSettings has no readerPreference, the result is written straight
                    // to the locationReaderPref key instead.
                    if (switchPreference != null) {
                        switchPreference.setChecked(success);
                    } else {
                        SseUtils.getPreferences(LocationReaderListener.this.settings).edit().putBoolean(LocationReaderListener.this.settings.getString(R.string.locationReaderPref), success).apply();
                    }
                }
            }, false);
            // Accepting the change shows the switch on while the download runs; the callback may
            // reset it to off.
            return true;
        }
        return true;
    }
}
