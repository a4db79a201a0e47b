/*
 * Clears SecondarySoundState.isPlaying on a playback error; returning false lets MediaPlayer go on
 * to call its completion listener.
 */
package app.core.mute;

import android.media.MediaPlayer;

public final class SecondaryErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        SecondarySoundState.isPlaying = false;
        return false;
    }
}
