package app.retry;

import app.retry.listener.TaskListener;

public class AttachListener implements Runnable {
    public final TaskHolder owner;
    public final TaskListener callback;

    @Override
    public void run() {
        // owner.connection is read when run executes, so it targets the current connection.
        TaskHolder.Connection.dispatch(owner.connection, callback);
    }

    public AttachListener(TaskHolder owner, TaskListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

}
