package app.core.mute;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.tordelix.tzevaadom.SSE.SSEService;

/**
 * Runs after a natural end: cancels the timeout, releases the player, restores volume once, clears
 * the source.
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
        SoundPlayer.releasePlayer();
        
        // Volume is lowered only if playSound raised it, and the flag is cleared only on success,
        // so a failed restore is retried next time.
        if (SoundPlayer.volumeChanged) {
            try {
                SSEService.SseUtils.decreaseVolume(context);
                SoundPlayer.volumeChanged = false;
                Log.d(SoundPlayer.TAG, "Volume restored");
            } catch (Exception e) {
                Log.e(SoundPlayer.TAG, "Error restoring volume: " + e.getMessage());
            }
        }
        
        SoundPlayer.currentSource = "";
    }
}
