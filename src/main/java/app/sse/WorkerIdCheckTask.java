/*
 * Repeating timer task that stops its worker once the "lastWorkerID" preference names a different
 * worker, then cancels itself so it no longer runs.
 */
package app.sse;

import com.tordelix.tzevaadom.SSE.SSEService;
import com.tordelix.tzevaadom.SSE.wsWorker;

import java.util.TimerTask;

public class WorkerIdCheckTask extends TimerTask {
    public final wsWorker worker;

    public WorkerIdCheckTask(wsWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        if (!SSEService.SseUtils.getPreferences(worker.context).getString("lastWorkerID", worker.workerId).equals(worker.workerId)) {
            worker.stopWork();
            cancel();
        }
    }
}
