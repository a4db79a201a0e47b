/*
 * Limits how long a clip may run. Once the posted delay has passed, it stops a player that is
 * still playing and asks the worker to play the next clip with the same key and callback.
 */
package app.reading.worker;

import android.media.MediaPlayer;

import com.tordelix.tzevaadom.ReadingAlerts.ReadCitiesWorker;

/**
 * Stops a clip that is still playing after the delay and moves on to the next one.
 */
public class PlaybackTimeoutTask implements Runnable {

    public final ReadCitiesWorker worker;
    public final String alertKey;
    public final ReadCitiesWorker.PlaybackCallback completer;

    public PlaybackTimeoutTask(ReadCitiesWorker worker, String alertKey, ReadCitiesWorker.PlaybackCallback completer) {
        this.worker = worker;
        this.alertKey = alertKey;
        this.completer = completer;
    }

    @Override
    public void run() {
        try {
            MediaPlayer player = worker.player;
            // A clip that has already ended is left alone, so the queue is not advanced a second
            // time.
            if (player != null && player.isPlaying()) {
                worker.player.stop();
                worker.playClip(alertKey, completer);
            }
        } catch (Exception e) {
            worker.playClip(alertKey, completer);
        }
    }
}
