package app.retry;

import app.retry.listener.TaskListener;

public class DetachListener implements Runnable {
    public final TaskHolder owner;
    public final TaskListener callback;

    @Override
    public void run() {
        // Uses whichever connection is current when this runs, not at construction.
        TaskHolder.Connection.dispatch(owner.connection, callback);
    }

    public DetachListener(TaskHolder owner, TaskListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

}
