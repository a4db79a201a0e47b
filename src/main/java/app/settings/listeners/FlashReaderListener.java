/*
 * Handles a change to the flash reader switch. When the user turns the switch on from off, it
 * starts the OBB download and lets the callback set the switch to the download result, so the
 * switch stays on only after a successful download.
 */
package app.settings.listeners;

import android.preference.Preference;
import android.preference.SwitchPreference;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;
import com.tordelix.tzevaadom.Settings.Flash;

public class FlashReaderListener implements Preference.OnPreferenceChangeListener {
    public final Flash flash;

    public FlashReaderListener(Flash flash) {
        this.flash = flash;
    }

    @Override // android.preference.Preference.OnPreferenceChangeListener
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // isChecked still shows the old value here, because the change listener runs before the
        // preference saves newValue.
        if (!this.flash.readerPref.isChecked()) {
            DownloadObbWorker.startDownload(this.flash, new DownloadObbWorker.ObbDownloadCallback() {
                @Override // com.tordelix.tzevaadom.Services.DownloadObbWorker.ObbDownloadCallback
                public void onDownloadResult(boolean success) {
                    SwitchPreference switchPreference = FlashReaderListener.this.flash.readerPref;
                    // If the Flash screen has no readerPref, the result is written straight to the
                    // flashReaderPref key instead.
                    if (switchPreference != null) {
                        switchPreference.setChecked(success);
                    } else {
                        SseUtils.getPreferences(FlashReaderListener.this.flash).edit().putBoolean(FlashReaderListener.this.flash.getString(R.string.flashReaderPref), success).apply();
                    }
                }
            }, false);
            return true;
        }
        return true;
    }
}
