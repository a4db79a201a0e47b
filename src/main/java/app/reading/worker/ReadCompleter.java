/*
 * Bundles the worker with the future's completer, so both travel as one PlaybackCallback through
 * playClip, the completion listener and the timeout task.
 */
package app.reading.worker;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

import com.tordelix.tzevaadom.ReadingAlerts.ReadCitiesWorker;

/**
 * Playback callback carrying the worker and its {@link CallbackToFutureAdapter.Completer}.
 */
public class ReadCompleter implements ReadCitiesWorker.PlaybackCallback {

    public final ReadCitiesWorker worker;
    /**
     * This is the same completer that ReadingStartTask receives in attachCompleter.
     */
    public final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;

    public ReadCompleter(ReadCitiesWorker worker, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        this.worker = worker;
        this.completer = completer;
    }

}
