/*
 * Waits the owner's reconnect delay, then replaces the connection and starts a new ConnectionTask,
 * but only if the owner is still running.
 */
package app.retry;

public class DelayedStart implements Runnable {
    public final WebSocketClient owner;

    @Override
    public void run() {
        try {
            // An interrupt during this sleep, as StopTask sends, skips the reconnect entirely.
            Thread.sleep(owner.reconnectDelay);
            synchronized (owner.lock) {
                if (owner.running) {
                    owner.connection = owner.new Connection();
                    new Thread(new ConnectionTask(owner)).start();
                }
            }
        } catch (InterruptedException ignore) {
        }
    }

    public DelayedStart(WebSocketClient owner) {
        this.owner = owner;
    }

}
