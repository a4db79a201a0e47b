/*
 * Delayed task that reaches the activity through the refresh listener and stops its swipe-refresh
 * spinner.
 */
package app.core;

public class StopRefreshRunnable implements Runnable {
    public final RefreshListener refreshListener;

    public StopRefreshRunnable(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    public void run() {
        // Only clears the indicator while it is still showing.
        if(refreshListener.activity.swipeRefresh.isRefreshing()){
            refreshListener.activity.swipeRefresh.setRefreshing(false);
        }
    }
}
