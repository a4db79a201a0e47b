package app.core;

import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import app.core.mute.SoundPlayer;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.tordelix.tzevaadom.Main;

/**
 * Menu handler for the mute icon: opens the mute sheet, or closes it when it is already open.
 */
public class MuteMenuItemListener implements MenuItem.OnMenuItemClickListener {
    public final Main activity;
    public final BottomSheetBehavior behavior;
    public final LinearLayout mutedLayout;
    public final LinearLayout unmutedLayout;
    public final MenuItem muteItem;

    public MuteMenuItemListener(Main activity, BottomSheetBehavior behavior, LinearLayout mutedLayout, LinearLayout unmutedLayout, MenuItem muteItem) {
        this.activity = activity;
        this.behavior = behavior;
        this.mutedLayout = mutedLayout;
        this.unmutedLayout = unmutedLayout;
        this.muteItem = muteItem;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (behavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }
        // While muted the sheet offers only the unmute row, with the end time; otherwise the
        // mute durations.
        if (SoundPlayer.isMuted(activity)) {
            activity.updateMuteText();
            mutedLayout.setVisibility(View.VISIBLE);
            unmutedLayout.setVisibility(View.GONE);
        } else {
            mutedLayout.setVisibility(View.GONE);
            unmutedLayout.setVisibility(View.VISIBLE);
        }
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        return true;
    }
}
