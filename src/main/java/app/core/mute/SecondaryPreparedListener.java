/*
 * Starts playback once preparation ends, then clears SecondarySoundState.isPlaying if
 * isSoundActive is not set at that moment.
 */
package app.core.mute;

import android.media.MediaPlayer;

public final class SecondaryPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        if (!SecondarySoundState.isSoundActive) {
            SecondarySoundState.isPlaying = false;
        }
    }
}
