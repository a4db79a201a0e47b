package app.core;

import android.app.Activity;

import app.alerts.ui.AlertListAdapter;
import com.tordelix.tzevaadom.Main;

/**
 * Gives the alert list's click handler the activity to start the detail screens from.
 */
public class ActivityContainer implements AlertListAdapter.ActivityProvider {
    public final Activity activity;

    public ActivityContainer(Main activity) {
        this.activity = activity;
    }
}
