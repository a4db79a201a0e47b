/*
 * Tests the saved flash-alert settings when its preference is clicked. It reads the sound,
 * vibration, silent override, reader flag and volume from AlertPrefs, vibrates the device and
 * posts one test notification. Audio plays only when the ringer is normal or silent override is
 * set, and the volume is above zero. The reader flag chooses between queuing the audio on
 * ReadCitiesWorker and playing it directly.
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
import com.tordelix.tzevaadom.Settings.Flash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class FlashTestClickListener implements Preference.OnPreferenceClickListener {
    public final Flash flash;

    public FlashTestClickListener(Flash flash) {
        this.flash = flash;
    }

    @Override // android.preference.Preference.OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        String sound = AlertPrefs.getFlashSoundUri(this.flash);
        String vibrate = AlertPrefs.getFlashVibrate(this.flash);
        boolean silentOverride = AlertPrefs.isFlashSilentOverride(this.flash);
        boolean readerEnabled = AlertPrefs.isFlashReader(this.flash);
        int volume = AlertPrefs.getFlashVolume(this.flash);
        SseUtils.vibrate(this.flash, vibrate);
        HashMap hashMap = new HashMap();
        // A single entry that maps the flash alert title to a one-item list holding the test text.
        hashMap.put(this.flash.getString(R.string.flashAlertsSingle), Collections.singletonList(this.flash.getString(R.string.testNotify)));
        Notifications.postAlertNotifications(this.flash, hashMap, null, false, new ArrayList(), false);
        // Play only when the ringer is normal or silent mode is overridden
        if ((((AudioManager) this.flash.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_NORMAL || silentOverride) && volume > 0) {
            // Reached only after the ringer and volume check. With volume 0 and a normal ringer,
            // the device still vibrates and posts the notification but plays nothing.
            if (readerEnabled) {
                ArrayList arrayList = new ArrayList();
                arrayList.add("3000");
                Flash flash = this.flash;
                // With the reader on, the sound and volume go through the reader worker's queue
                // instead of SoundPlayer.
                ReadCitiesWorker.queueInstructions(flash, "0", "1", "", arrayList, new ArrayList(), sound, volume, false);
            } else {
                Flash flash2 = this.flash;
                // Without the reader, the chosen sound is played directly at the saved volume.
                SoundPlayer.playSound(flash2, sound, volume);
            }
        }
        return true;
    }
}
