package app.reading.worker;

import b.g.a.b_2;

import com.tordelix.tzevaadom.ReadingAlerts.ReadCitiesWorker;

/**
 * Playback callback carrying the worker and its {@link b_2}.
 */
public class ReadCompleter implements ReadCitiesWorker.PlaybackCallback {

    /**
     * Holds the worker and completer so the playback chain can finish the same work request.
     */
    public final ReadCitiesWorker worker;
    public final b_2 completer;

    public ReadCompleter(ReadCitiesWorker worker, b_2 completer) {
        this.worker = worker;
        this.completer = completer;
    }

}
