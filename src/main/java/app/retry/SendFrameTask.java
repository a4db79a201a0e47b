package app.retry;

import app.retry.listener.Frame;

public class SendFrameTask implements Runnable {
    public final WebSocketClient owner;
    public final Frame frame;

    @Override
    public void run() {
        // owner.connection is read when run executes, so it targets the current connection.
        WebSocketClient.Connection.dispatch(owner.connection, frame);
    }

    public SendFrameTask(WebSocketClient owner, Frame frame) {
        this.owner = owner;
        this.frame = frame;
    }

}
