package app.retry;

public class DelayedStart implements Runnable {
    public final TaskHolder owner;

    @Override
    public void run() {
        try {
            // Sleeps outside the lock; an interrupt from StopTask ends it without reconnecting.
            Thread.sleep(owner.reconnectDelay);
            synchronized (owner.lock) {
                // A stop may land during the sleep.
                if (owner.running) {
                    owner.connection = owner.new Connection();
                    new Thread(new RetryTask(owner)).start();
                }
            }
        } catch (InterruptedException ignore) {
        }
    }

    public DelayedStart(TaskHolder owner) {
        this.owner = owner;
    }

}
