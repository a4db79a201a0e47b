package app.retry;

import java.io.IOException;

public class RetryTask implements Runnable {
    public final TaskHolder owner;

    @Override
    public void run() {
        try {
            if (TaskHolder.Connection.open(owner.connection)) {
                TaskHolder.Connection.read(owner.connection);
            }
        } catch (Exception e) {
            // A failure after a stop is ignored; non-I/O errors are reported but never retried.
            synchronized (owner.lock) {
                if (owner.running) {
                    owner.connection.close();
                    owner.onError(e);
                    // on an I/O failure, retry on a new thread after a delay
                    if (e instanceof IOException && owner.reconnect) {
                        // Stored so StopTask can interrupt the pending delay.
                        owner.retryThread = new Thread(new DelayedStart(owner));
                        owner.retryThread.start();
                    }
                }
            }
        }
    }

    public RetryTask(TaskHolder owner) {
        this.owner = owner;
    }

}
