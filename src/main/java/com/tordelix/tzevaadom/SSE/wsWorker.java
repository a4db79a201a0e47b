/*
 * Runs a WorkManager job whose start logic is handed to WsStartTask, which receives this worker
 * and resolves the work's future through a completer. The constructor stores this worker's id
 * under "lastWorkerID" in the shared preferences. The webSocket field is not assigned in this
 * class; when it is set, both stopWork and onStopped shut it through closeWSConnection.
 */
package com.tordelix.tzevaadom.SSE;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.retry.WebSocketClient;
import app.sse.WsStartTask;

public class wsWorker extends ListenableWorker
{
    public final Context context;
    public final String workerId;
    public WebSocketClient webSocket;

    public wsWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        this.workerId = getId().toString();

        // Runs on each construction, so the stored id is always that of the most recently
        // constructed worker.
        SharedPreferences prefs = SSEService.SseUtils.getPreferences(context);
        prefs.edit().putString("lastWorkerID", workerId).apply();
    }

    public void closeWSConnection()
    {
        System.out.println("WORKER: closeWSConnection function");
        try {
            // The null check covers a stop that arrives before any socket was assigned; any other
            // exception from close is printed and swallowed.
            if(webSocket != null)
                webSocket.close(0, 0, "closeWSConnection");
        }
        catch(Exception e){e.printStackTrace();}
    }

    /** Called when a newer worker has taken over: its socket is closed. */
    public void stopWork()
    {
        closeWSConnection();
    }

    @Override
    public void onStopped()
    {
        System.out.println("Worker stopped");
        closeWSConnection();
    }

    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(new WsStartTask(this));
    }
}
