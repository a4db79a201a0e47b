/*
 * Handles a change to the General reader switch. When the user turns it on from off, the OBB
 * download starts, and the callback sets the switch to the download result, so it remains on only
 * after a successful download.
 */
package app.settings.listeners;

import android.preference.Preference;
import android.preference.SwitchPreference;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;
import com.tordelix.tzevaadom.Settings.General;

public class GeneralReaderListener implements Preference.OnPreferenceChangeListener {
    public final General general;

    public GeneralReaderListener(General general) {
        this.general = general;
    }

    @Override // android.preference.Preference.OnPreferenceChangeListener
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // isChecked still holds the pre-change value, because change listeners run before the
        // preference stores newValue.
        if (!this.general.readerPreference.isChecked()) {
            DownloadObbWorker.startDownload(this.general, new DownloadObbWorker.ObbDownloadCallback() {
                @Override // com.tordelix.tzevaadom.Services.DownloadObbWorker.ObbDownloadCallback
                public void onDownloadResult(boolean success) {
                    SwitchPreference switchPreference = GeneralReaderListener.this.general.readerPreference;
                    // When General has no readerPreference, the result is written straight to the
                    // readerPref key instead.
                    if (switchPreference != null) {
                        switchPreference.setChecked(success);
                    } else {
                        SseUtils.getPreferences(GeneralReaderListener.this.general).edit().putBoolean(GeneralReaderListener.this.general.getString(R.string.readerPref), success).apply();
                    }
                }
            }, false);
            // Accepting the change shows the switch on while the download runs; the callback may
            // turn it off again.
            return true;
        }
        return true;
    }
}
