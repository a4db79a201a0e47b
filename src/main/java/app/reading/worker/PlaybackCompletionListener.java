/*
 * When the current clip ends, passes the same alert key and callback back to the worker's
 * playClip, so playback moves from each finished clip to the next.
 */
package app.reading.worker;

import android.media.MediaPlayer;

import com.tordelix.tzevaadom.ReadingAlerts.ReadCitiesWorker;

/**
 * Continues queue playback after the current clip finishes.
 */
public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    /**
     * These are held unchanged, so each step of the chain passes the same key and callback onward.
     */
    public final ReadCitiesWorker worker;
    public final String alertKey;
    public final ReadCitiesWorker.PlaybackCallback completer;

    public PlaybackCompletionListener(ReadCitiesWorker worker, String alertKey, ReadCitiesWorker.PlaybackCallback completer) {
        this.worker = worker;
        this.alertKey = alertKey;
        this.completer = completer;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        worker.playClip(alertKey, completer);
    }
}
