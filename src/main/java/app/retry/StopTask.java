/*
 * Stops the owner under its lock by clearing running so that failed connections schedule no
 * retries. It also interrupts any sleeping retry and closes the current connection.
 */
package app.retry;

public class StopTask implements Runnable {
    public final WebSocketClient owner;

    @Override
    public void run() {
        synchronized (owner.lock) {
            owner.running = false;
            if (owner.retryThread != null) {
                owner.retryThread.interrupt();
            }
            owner.connection.close();
        }
    }

    public StopTask(WebSocketClient owner) {
        this.owner = owner;
    }

}
