package app.retry;

import app.retry.listener.Frame;

public class SendCloseFrameTask implements Runnable {
    public final WebSocketClient owner;
    public final Frame frame;

    @Override
    public void run() {
        // Uses whichever connection is current when this runs, not at construction.
        WebSocketClient.Connection.dispatch(owner.connection, frame);
    }

    public SendCloseFrameTask(WebSocketClient owner, Frame frame) {
        this.owner = owner;
        this.frame = frame;
    }

}
