/*
 * Tests the saved instruction-alert settings when its preference is clicked. It reads the ending
 * sound, vibration, silent override, reader flag and volume, vibrates the device and posts one
 * test notification. Audio plays only when the ringer is normal or silent override is set, and the
 * volume is above zero. With the reader enabled the audio is queued on ReadCitiesWorker; otherwise
 * SoundPlayer plays it directly.
 */
package app.settings.listeners;

import android.content.Context;
import android.media.AudioManager;
import android.preference.Preference;

import app.cities.AlertPrefs;
import app.core.mute.SoundPlayer;
import com.tordelix.tzevaadom.Notifications;
import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.ReadingAlerts.ReadCitiesWorker;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Settings.Instruction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class InstructionTestClickListener implements Preference.OnPreferenceClickListener {
    public final Instruction instruction;

    public InstructionTestClickListener(Instruction instruction) {
        this.instruction = instruction;
    }

    @Override // android.preference.Preference.OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        String sound = AlertPrefs.getInstructionEndingSoundUri(this.instruction);
        // Unlike the AlertPrefs lookups, vibration and silent override are read straight from the
        // preferences, with "normal" as the default vibration when the key is unset.
        String vibrate = SseUtils.getPreferences(this.instruction).getString(this.instruction.getString(R.string.instructionVibratePref), "normal");
        // A missing silent override key counts as false, so a silenced ringer then blocks the test
        // audio.
        boolean silentOverride = SseUtils.getPreferences(this.instruction).getBoolean(this.instruction.getString(R.string.instructionSilentOverridePref), false);
        boolean readerEnabled = AlertPrefs.isInstructionReader(this.instruction);
        int volume = AlertPrefs.getInstructionVolume(this.instruction);
        SseUtils.vibrate(this.instruction, vibrate);
        HashMap hashMap = new HashMap();
        // A single entry that maps the instruction alert title to a one-item list holding the test
        // text.
        hashMap.put(this.instruction.getString(R.string.instructionAlertsSingle), Collections.singletonList(this.instruction.getString(R.string.testNotify)));
        Notifications.postAlertNotifications(this.instruction, hashMap, null, false, new ArrayList(), false);
        // Play only when the ringer is normal or silent mode is overridden
        if ((((AudioManager) this.instruction.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_NORMAL || silentOverride) && volume > 0) {
            // Reached only after the ringer and volume check. With volume 0 and a normal ringer,
            // the device still vibrates and posts the notification but plays nothing.
            if (readerEnabled) {
                ArrayList arrayList = new ArrayList();
                arrayList.add("3000");
                Instruction instruction = this.instruction;
                // This is the same call as the flash test, except that the third argument is empty
                // here rather than "1".
                ReadCitiesWorker.queueInstructions(instruction, "0", "", "", arrayList, new ArrayList(), sound, volume, false);
            } else {
                Instruction instruction2 = this.instruction;
                SoundPlayer.playSound(instruction2, sound, volume);
            }
        }
        return true;
    }
}
