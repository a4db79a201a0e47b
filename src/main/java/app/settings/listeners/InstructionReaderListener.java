/*
 * Handles a change to the instruction reader switch. When the user turns it on from off, the OBB
 * download starts, and the callback sets the switch to whether the download succeeded, so a failed
 * download leaves the reader off.
 */
package app.settings.listeners;

import android.preference.Preference;
import android.preference.SwitchPreference;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;
import com.tordelix.tzevaadom.Settings.Instruction;

public class InstructionReaderListener implements Preference.OnPreferenceChangeListener {
    public final Instruction instruction;

    public InstructionReaderListener(Instruction instruction) {
        this.instruction = instruction;
    }

    @Override // android.preference.Preference.OnPreferenceChangeListener
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // isChecked here is the value from before the change, because change listeners run before
        // the preference saves newValue.
        if (!this.instruction.readerPreference.isChecked()) {
            DownloadObbWorker.startDownload(this.instruction, new DownloadObbWorker.ObbDownloadCallback() {
                @Override // com.tordelix.tzevaadom.Services.DownloadObbWorker.ObbDownloadCallback
                public void onDownloadResult(boolean success) {
                    SwitchPreference switchPreference = InstructionReaderListener.this.instruction.readerPreference;
                    // If the Instruction screen's readerPreference is null, the result goes
                    // straight to the instructionReaderPref key instead.
                    if (switchPreference != null) {
                        switchPreference.setChecked(success);
                    } else {
                        SseUtils.getPreferences(InstructionReaderListener.this.instruction).edit().putBoolean(InstructionReaderListener.this.instruction.getString(R.string.instructionReaderPref), success).apply();
                    }
                }
            }, false);
            // Accepting the change shows the switch on during the download; the callback may
            // switch it off again.
            return true;
        }
        return true;
    }
}
