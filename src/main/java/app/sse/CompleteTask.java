/*
 * Timer task that resolves a worker's pending future with a success result when the timer fires;
 * the socket the worker opened keeps running afterwards.
 */
package app.sse;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

import com.tordelix.tzevaadom.SSE.wsWorker;

import java.util.TimerTask;

public class CompleteTask extends TimerTask {
    public final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;

    public CompleteTask(wsWorker worker, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        this.completer = completer;
    }

    @Override
    public void run() {
        completer.set(ListenableWorker.Result.success());
    }
}
