package app.core;

import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.tordelix.tzevaadom.Main;
import com.tordelix.tzevaadom.R;

/**
 * Run on the UI thread when a mute ends: puts the sheet and the menu icon back to the unmuted
 * state. The stored end time has already passed, so nothing is written.
 */
public class MuteExpiryRunnable implements Runnable {
    public final Main activity;
    public final LinearLayout mutedLayout;
    public final LinearLayout unmutedLayout;
    public final MenuItem muteItem;
    public MuteExpiryRunnable(Main activity, LinearLayout mutedLayout, LinearLayout unmutedLayout, MenuItem muteItem) {
        this.activity = activity;
        this.mutedLayout = mutedLayout;
        this.unmutedLayout = unmutedLayout;
        this.muteItem = muteItem;
    }
    @Override
    public void run() {
        mutedLayout.setVisibility(View.GONE);
        unmutedLayout.setVisibility(View.VISIBLE);
        muteItem.setIcon(R.drawable.ic_not_muted_alerts);
    }
}
