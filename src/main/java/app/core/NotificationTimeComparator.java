package app.core;

import android.service.notification.StatusBarNotification;

import java.util.Comparator;

/**
 * Orders active notifications oldest first by the time they were posted, so trimming cancels the
 * oldest ones.
 */
public final class NotificationTimeComparator implements Comparator<StatusBarNotification> {
    @Override
    public int compare(StatusBarNotification n1, StatusBarNotification n2) {
        return Long.compare(n1.getPostTime(), n2.getPostTime());
    }
}
