package app.core;

import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import app.core.mute.SoundPlayer;
import com.tordelix.tzevaadom.Main;
import com.tordelix.tzevaadom.R;

/**
 * Click handler that silences alert sound for ten minutes and switches the screen into its muted
 * state.
 */
public class Mute10MinutesListener implements View.OnClickListener {
    public final Main activity;
    public final LinearLayout mutedLayout;
    public final LinearLayout unmutedLayout;
    public final MenuItem muteItem;
    public Mute10MinutesListener(Main activity, LinearLayout mutedLayout, LinearLayout unmutedLayout, MenuItem muteItem) {
        this.activity = activity;
        this.mutedLayout = mutedLayout;
        this.unmutedLayout = unmutedLayout;
        this.muteItem = muteItem;
    }
    @Override
    public void onClick(View v) {
        // 60*10 = 600 seconds; the mute is stored first so the refreshed text reads the new end time.
        SoundPlayer.muteFor(activity, 600);
        activity.updateMuteText();
        mutedLayout.setVisibility(View.VISIBLE);
        unmutedLayout.setVisibility(View.GONE);
        muteItem.setIcon(R.drawable.ic_mute_alerts);
        activity.scheduleUnmuteTimer(muteItem, mutedLayout, unmutedLayout);
    }
}
