/*
 * Click handler that mutes alert sounds for one hour, then refreshes the mute text, shows the
 * muted layout, hides the unmuted one, swaps the menu icon and schedules the activity's unmute
 * timer.
 */
package app.core;

import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import app.core.mute.SoundPlayer;
import com.tordelix.tzevaadom.Main;
import com.tordelix.tzevaadom.R;

public class MuteOneHourListener implements View.OnClickListener {
    public final Main activity;
    public final LinearLayout mutedLayout;
    public final LinearLayout unmutedLayout;
    public final MenuItem muteItem;
    public MuteOneHourListener(Main activity, LinearLayout mutedLayout, LinearLayout unmutedLayout, MenuItem muteItem) {
        this.activity = activity;
        this.mutedLayout = mutedLayout;
        this.unmutedLayout = unmutedLayout;
        this.muteItem = muteItem;
    }
    @Override
    public void onClick(View v) {
        // 3600 seconds is one hour; the eight-hour listener runs the same steps with 28,800.
        SoundPlayer.muteFor(activity, 3600);
        activity.updateMuteText();
        mutedLayout.setVisibility(View.VISIBLE);
        unmutedLayout.setVisibility(View.GONE);
        muteItem.setIcon(R.drawable.ic_mute_alerts);
        activity.scheduleUnmuteTimer(muteItem, mutedLayout, unmutedLayout);
    }
}
