/*
 * Clears SoundState.isPlaying on a playback error; returning false lets MediaPlayer go on to call
 * its completion listener.
 */
package app.core.mute;

import android.media.MediaPlayer;

public final class SoundStateErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        SoundState.isPlaying = false;
        return false;
    }
}
