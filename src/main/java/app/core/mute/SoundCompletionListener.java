package app.core.mute;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Runs after a natural end: cancels the timeout, then releases the player, restores volume once and
 * clears the source through SoundPlayer.resetState.
 */
public final class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
    public final Context context;
    public SoundCompletionListener(Context context) {
        this.context = context;
    }
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(SoundPlayer.TAG, "Sound playback completed");
        SoundPlayer.cancelTimeout();
        SoundPlayer.resetState(context);
    }
}
