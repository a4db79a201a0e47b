package app.core;

import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import app.core.mute.SoundPlayer;
import com.tordelix.tzevaadom.Main;
import com.tordelix.tzevaadom.R;

/**
 * Click handler that ends a mute at once and switches the screen back to its unmuted state.
 */
public class UnmuteClickListener implements View.OnClickListener {
    public final Main activity;
    public final LinearLayout mutedLayout;
    public final LinearLayout unmutedLayout;
    public final MenuItem muteItem;
    public UnmuteClickListener(Main activity, LinearLayout mutedLayout, LinearLayout unmutedLayout, MenuItem muteItem) {
        this.activity = activity;
        this.mutedLayout = mutedLayout;
        this.unmutedLayout = unmutedLayout;
        this.muteItem = muteItem;
    }
    @Override
    public void onClick(View v) {
        // A mute ending now counts as not muted.
        SoundPlayer.muteFor(activity, 0);
        mutedLayout.setVisibility(View.GONE);
        unmutedLayout.setVisibility(View.VISIBLE);
        muteItem.setIcon(R.drawable.ic_not_muted_alerts);
        // With no mute left this only cancels the pending expiry timer.
        activity.scheduleUnmuteTimer(muteItem, mutedLayout, unmutedLayout);
    }
}
