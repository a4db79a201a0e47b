package app.sse;

import androidx.work.ListenableWorker;

import com.tordelix.tzevaadom.SSE.wsWorker;

import java.util.TimerTask;

/**
 * Reports success to the completer when the timer fires; the worker argument is not kept.
 */
public class CompleteTask extends TimerTask {
    public final b.g.a.b_2 completer;

    public CompleteTask(wsWorker worker, b.g.a.b_2 completer) {
        this.completer = completer;
    }

    @Override
    public void run() {
        // Success here only ends the work request; it says nothing about the socket state.
        completer.a(new ListenableWorker.a_2.c_2());
    }
}
