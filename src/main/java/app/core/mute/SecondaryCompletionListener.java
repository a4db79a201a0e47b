/*
 * Runs when secondary playback ends: clears SecondarySoundState.isPlaying only while isSoundActive
 * is set, then lowers volume through SseUtils.decreaseVolume, printing any failure so the callback
 * still returns normally.
 */
package app.core.mute;

import android.content.Context;
import android.media.MediaPlayer;

import com.tordelix.tzevaadom.SSE.SSEService;

public final class SecondaryCompletionListener implements MediaPlayer.OnCompletionListener {
    public final Context context;
    public SecondaryCompletionListener(Context context) {
        this.context = context;
    }
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (SecondarySoundState.isSoundActive) {
            SecondarySoundState.isPlaying = false;
        }
        try {
            SSEService.SseUtils.decreaseVolume(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
