/*
 * Keeps the Main activity it was built with and, on a menu click, starts the General settings
 * screen from it.
 */
package app.core;

import android.content.Intent;
import android.view.MenuItem;

import com.tordelix.tzevaadom.Main;
import com.tordelix.tzevaadom.Settings.General;

/**
 * Menu handler that opens the general settings screen.
 */
public class SettingsMenuListener implements MenuItem.OnMenuItemClickListener {
    public final Main activity;

    public SettingsMenuListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.startActivity(new Intent(activity, General.class));
        // True marks the click as consumed, so the menu handles it no further.
        return true;
    }
}
