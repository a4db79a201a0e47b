/*
 * Keeps the Main activity it was built with and, on a menu click, starts MapHistoryView from it.
 */
package app.core;

import android.content.Intent;
import android.view.MenuItem;

import com.tordelix.tzevaadom.Main;
import com.tordelix.tzevaadom.MapHistoryView;

/**
 * Menu handler that opens the map of the day's alerts.
 */
public class MapMenuListener implements MenuItem.OnMenuItemClickListener {
    public final Main activity;

    public MapMenuListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.startActivity(new Intent(activity, MapHistoryView.class));
        // Returning true marks the click as consumed, so the menu handles it no further.
        return true;
    }
}
