package app.core;

import android.os.Handler;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tordelix.tzevaadom.Main;

/**
 * Pull-to-refresh listener holding the activity that owns the refresh view.
 */
public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final Main activity;

    public RefreshListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.refreshAlerts();
        // The fetch clears the spinner only when the feed changed; this clears it otherwise.
        new Handler().postDelayed(new StopRefreshRunnable(this), 500);
    }
}
