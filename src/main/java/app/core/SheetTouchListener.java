/*
 * Hides the bottom sheet through its BottomSheetBehavior on every touch event the listening view
 * receives, whether down, move or up, and leaves each event unconsumed.
 */
package app.core;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.tordelix.tzevaadom.Main;

/**
 * Closes the mute sheet when the alert list is touched; the touch still reaches the list.
 */
public class SheetTouchListener implements View.OnTouchListener {
    public final Main activity;
    public final BottomSheetBehavior behavior;
    public final LinearLayout sheet;

    public SheetTouchListener(Main activity, BottomSheetBehavior behavior, LinearLayout sheet) {
        this.activity = activity;
        this.behavior = behavior;
        this.sheet = sheet;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // This runs for every event of a gesture, so the check stops an already hidden sheet from
        // being set hidden again on each move.
        if (behavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        return false;
    }
}
