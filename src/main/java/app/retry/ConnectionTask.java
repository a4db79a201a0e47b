/*
 * Runs one connection attempt on its own thread by opening the owner's connection and reading from
 * it only if opening succeeds. On failure it may hand off to DelayedStart, which later starts a
 * fresh ConnectionTask.
 */
package app.retry;

import java.io.IOException;

public class ConnectionTask implements Runnable {
    public final WebSocketClient owner;

    @Override
    public void run() {
        try {
            if (WebSocketClient.Connection.open(owner.connection)) {
                WebSocketClient.Connection.read(owner.connection);
            }
        } catch (Exception e) {
            // Checking running under the lock stops this from racing StopTask, so no retry thread
            // starts after a stop.
            synchronized (owner.lock) {
                if (owner.running) {
                    owner.connection.close();
                    owner.onError(e);
                    // on an I/O failure, retry on a new thread after a delay
                    if (e instanceof IOException && owner.reconnect) {
                        // Stored on the owner so StopTask can interrupt the retry while it is
                        // still sleeping.
                        owner.retryThread = new Thread(new DelayedStart(owner));
                        owner.retryThread.start();
                    }
                }
            }
        }
    }

    public ConnectionTask(WebSocketClient owner) {
        this.owner = owner;
    }

}
