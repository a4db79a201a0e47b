/*
 * Wraps either an alert event or a notification as one list entry with a shared time and id; the
 * other reference stays null.
 */
package app.core.model;

public class HistoryItem {
    public AlertEvent event;
    public NotificationMessage notification;
    public int time;
    public int id;
    public boolean pinned = false;

    public HistoryItem(AlertEvent event) {
        this.event = event;
        this.time = event.getLastTime();
        this.id = event.id;
    }

    public HistoryItem(NotificationMessage notification) {
        this.notification = notification;
        this.time = notification.time;
        this.id = notification.id;
        // Only notifications can be pinned, and only while the current time in seconds is before
        // pinUntil; the default -1 never pins.
        if ((int)(System.currentTimeMillis() / 1000L) < notification.pinUntil) {
            this.pinned = true;
        }
    }
}
