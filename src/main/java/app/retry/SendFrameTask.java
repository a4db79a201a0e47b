/*
 * Runnable that sends one frame, such as the ping from sendPing, from its own thread.
 */
package app.retry;

import app.retry.listener.TaskListener;

public class SendFrameTask implements Runnable {
    public final WebSocketClient owner;
    public final TaskListener callback;

    @Override
    public void run() {
        // Dispatch drops the frame before the handshake or after a close frame.
        WebSocketClient.Connection.dispatch(owner.connection, callback);
    }

    public SendFrameTask(WebSocketClient owner, TaskListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

}
