/*
 * Handles a change to the secondary reader switch. When the user turns it on from off, the OBB
 * download starts, and the callback sets the switch to the download result, so the reader stays on
 * only after a successful download.
 */
package app.settings.listeners;

import android.preference.Preference;
import android.preference.SwitchPreference;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;
import com.tordelix.tzevaadom.Settings.Secondary;

public class SecondaryReaderListener implements Preference.OnPreferenceChangeListener {
    public final Secondary secondary;

    public SecondaryReaderListener(Secondary secondary) {
        this.secondary = secondary;
    }

    @Override // android.preference.Preference.OnPreferenceChangeListener
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // isChecked gives the pre-change value, because change listeners run before the preference
        // stores newValue.
        if (!this.secondary.readerSwitch.isChecked()) {
            DownloadObbWorker.startDownload(this.secondary, new DownloadObbWorker.ObbDownloadCallback() {
                @Override // com.tordelix.tzevaadom.Services.DownloadObbWorker.ObbDownloadCallback
                public void onDownloadResult(boolean success) {
                    SwitchPreference switchPreference = SecondaryReaderListener.this.secondary.readerSwitch;
                    // If Secondary has no readerSwitch, the result is written straight to the
                    // secondaryReaderPref key instead.
                    if (switchPreference != null) {
                        switchPreference.setChecked(success);
                    } else {
                        SseUtils.getPreferences(SecondaryReaderListener.this.secondary).edit().putBoolean(SecondaryReaderListener.this.secondary.getString(R.string.secondaryReaderPref), success).apply();
                    }
                }
            }, false);
            // Accepting the change shows the switch on during the download; the callback may turn
            // it off again.
            return true;
        }
        return true;
    }
}
