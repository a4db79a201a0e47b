/*
 * Keeps one float setting that is edited through a seek bar in a dialog. The stored value is read
 * each time the dialog view is built, each move is passed to valueListener as progress divided by
 * ten, and only a positive close writes the value back, once callChangeListener agrees. The value
 * field mirrors what is stored, and it is also the fallback when nothing is stored yet.
 */
package com.tordelix.tzevaadom.UI.Elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A seek bar in a dialog, stored as a float of progress / 10 (android:max steps). The change
 * listener is asked before the new value is saved.
 */
public class SliderPreference extends DialogPreference {

    /**
     * Told of each move of the seek bar while the dialog is open, before anything is saved.
     */
    public interface OnValueChangeListener {
        default void onValueChange(float value) {
        }
    }

    public OnValueChangeListener valueListener;
    public float value;
    public int max;
    public SeekBar seekBar;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read from the android namespace's max attribute, 100 when it is absent or when attrs is
        // null; with 100 the value runs from 0 to 10.0, and with 50 it runs to 5.0.
        max = attrs == null ? 100 : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // An XML default is read as a float, and 0 is used when it is missing.
        return a.getFloat(index, 0f);
    }

    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Restoring uses the stored float and falls back to the current field; otherwise the
        // default is stored at once, so later reads find it.
        if (restorePersistedValue) {
            value = getPersistedFloat(value);
        } else {
            value = (Float) defaultValue;
            persistFloat(value);
        }
    }

    @Override
    public View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(getContext());
        int padding = (int) (24 * getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        seekBar = new SeekBar(getContext());
        seekBar.setMax(max);
        // Stored value times ten, rounded, so 1.5 opens the bar at 15. The bar is set before its
        // listener is attached, so opening the dialog does not report the stored value.
        seekBar.setProgress(Math.round(getPersistedFloat(value) * 10));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // valueListener gets every move as it happens, for example 37 as 3.7, while
                // nothing has been saved yet.
                if (valueListener != null)
                    valueListener.onValueChange(progress / 10f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A cancelled dialog, or one whose view was never built, leaves both the field and storage
        // unchanged.
        if (!positiveResult || seekBar == null)
            return;
        float newValue = seekBar.getProgress() / 10f;
        // A change listener that returns false vetoes the value, and nothing is kept; otherwise
        // the field and storage both change, and notifyChanged lets the screen show the new value.
        if (callChangeListener(newValue)) {
            value = newValue;
            persistFloat(newValue);
            notifyChanged();
        }
    }
}
