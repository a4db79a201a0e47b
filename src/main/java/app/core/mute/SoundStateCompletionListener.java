/*
 * Runs when playback ends: clears SoundState.isPlaying only while isSoundActive is set, then
 * lowers volume through SseUtils.decreaseVolume, printing any failure so the callback still
 * returns normally.
 */
package app.core.mute;

import android.content.Context;
import android.media.MediaPlayer;

import com.tordelix.tzevaadom.SSE.SSEService;

public final class SoundStateCompletionListener implements MediaPlayer.OnCompletionListener {
    public final Context context;
    public SoundStateCompletionListener(Context context) {
        this.context = context;
    }
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (SoundState.isSoundActive) {
            SoundState.isPlaying = false;
        }
        try {
            SSEService.SseUtils.decreaseVolume(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
