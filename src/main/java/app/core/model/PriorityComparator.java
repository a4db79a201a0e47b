/*
 * Orders history items with pinned ones first, then newest first by time.
 */
package app.core.model;

import java.util.Comparator;

public final class PriorityComparator implements Comparator {
    @Override
    public int compare(Object obj1, Object obj2) {
        HistoryItem c1 = (HistoryItem)obj1;
        HistoryItem c2 = (HistoryItem)obj2;
        if (c1.pinned != c2.pinned) {
            return c1.pinned ? -1 : 1;
        }
        // Descending time: items at 200 and 100 sort 200 first.
        return c2.time - c1.time;
    }
}
