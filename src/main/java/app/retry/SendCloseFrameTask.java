/*
 * Runnable that sends one outgoing frame, the close frame built by WebSocketClient.close, over the
 * owner's connection.
 */
package app.retry;

import app.retry.listener.TaskListener;

public class SendCloseFrameTask implements Runnable {
    public final WebSocketClient owner;
    public final TaskListener callback;

    @Override
    public void run() {
        // The connection is read when run, not when built, so it is the one current at that
        // moment.
        WebSocketClient.Connection.dispatch(owner.connection, callback);
    }

    public SendCloseFrameTask(WebSocketClient owner, TaskListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

}
