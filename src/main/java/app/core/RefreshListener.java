package app.core;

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
}
