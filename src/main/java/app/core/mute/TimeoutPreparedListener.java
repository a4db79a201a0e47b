/*
 * Starts playback when preparation ends and, for sounds longer than 10 seconds, schedules
 * TimeoutStopRunnable to stop them after 10 seconds: a 25000 ms sound is cut at 10000 ms, while an
 * 8000 ms sound plays to its end.
 */
package app.core.mute;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

public final class TimeoutPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(SoundPlayer.TAG, "MediaPlayer prepared, starting playback");
        mediaPlayer.start();
        try {
            MediaPlayer player = SoundPlayer.player;
            if (player != null && player.getDuration() > 10000) {
                Log.d(SoundPlayer.TAG, "Setting up timeout for long sound");
                SoundPlayer.cancelTimeout();
                // new Handler() binds to this thread's looper; if it has none the constructor
                // throws, the catch logs it and no timeout is set.
                SoundPlayer.timeoutHandler = new Handler();
                SoundPlayer.timeoutRunnable = new TimeoutStopRunnable();
                SoundPlayer.timeoutHandler.postDelayed(SoundPlayer.timeoutRunnable, 10000);
            }
        } catch (Exception e) {
            Log.e(SoundPlayer.TAG, "Error setting up timeout: " + e.getMessage());
        }
    }
}
