/*
 * Starts playback once preparation ends, then clears SoundState.isPlaying if isSoundActive is not
 * set at that moment.
 */
package app.core.mute;

import android.media.MediaPlayer;

public final class SoundStatePreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        if (!SoundState.isSoundActive) {
            SoundState.isPlaying = false;
        }
    }
}
