/*
 * Lets the user pick a vibration style from a single-choice dialog and previews it on each pick.
 * The picked value is held in the value field while the dialog is open. It is persisted only when
 * the dialog closes positively and the change listener accepts it; otherwise it is re-read from
 * storage. Any running preview is cancelled when the dialog closes.
 */
package com.tordelix.tzevaadom.UI.Elements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import app.core.AttrIds;
import app.config.VibrationPatterns;

import com.tordelix.tzevaadom.R;

import java.util.Arrays;

public class VibratePreference extends DialogPreference {
    public Context context;
    public String value;
    public CharSequence[] entries;
    public CharSequence[] entryValues;
    /**
     * Fallback used when restoring, read from the defaultVibrate attribute rather than from the
     * standard default value.
     */
    public String defaultValue;

    public VibratePreference(Context context) {
        this(context, null);
    }

    public VibratePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.vibratePreference, 0, 0);
        this.entries = a.getTextArray(R.styleable.vibratePreference_android_entries);
        this.entryValues = a.getTextArray(R.styleable.vibratePreference_android_entryValues);
        this.defaultValue = a.getString(R.styleable.vibratePreference_defaultVibrate);
        a.recycle();
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Restoring reads the stored string, falling back to defaultVibrate; otherwise the
        // supplied default is stored at once.
        if (restorePersistedValue) {
            this.value = getPersistedString(this.defaultValue);
        } else {
            this.value = (String) defaultValue;
            persistString(this.value);
        }
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // A value missing from entryValues gives -1, so no row starts checked.
        int index = Arrays.asList(entryValues).indexOf(value);
        builder.setSingleChoiceItems(entries, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                value = entryValues[which].toString();
                long[] pattern = null;
                // Only "normal" and "strong" map to a pattern; any other value stops the vibration
                // instead.
                switch(value) {
                    case "normal":
                        pattern = VibrationPatterns.shortVibratePattern;
                        break;
                    case "strong":
                        pattern = VibrationPatterns.longVibratePattern;
                        break;
                }
                if(pattern == null) {
                    ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
                    return;
                }
                Vibrator vibrator = (Vibrator)context.getSystemService(context.VIBRATOR_SERVICE);
                // From API 26 the VibrationEffect form is used; a repeat index of -1 plays the
                // pattern once in both forms.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern,-1));
                } else {
                    vibrator.vibrate(pattern,-1);
                }

            }
        });
        // Both buttons go through this preference's click handling, which sets the positiveResult
        // passed to onDialogClosed.
        builder.setPositiveButton(R.string.okay, this);
        builder.setNegativeButton(R.string.close, this);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && callChangeListener(this.value)) {
            persistString(this.value);
            notifyChanged();
        } else {
            // Undoes a pick made in the dialog by re-reading the persisted value.
            onSetInitialValue(true, this.defaultValue);
        }
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
    }

    @Override
    public CharSequence getSummary() {
        String entry = null;

        // An empty value is shown as "none" rather than looked up. A value missing from
        // entryValues gets no entry.
        if (this.value != null && this.value.length() == 0) {
            entry = context.getString(R.string.noneString);
        }

        int index = this.entryValues != null ? Arrays.asList(this.entryValues).indexOf(this.value) : -1;
        if (entry == null && this.value != null && this.entries != null && index >= 0) {
            entry = this.entries[index].toString();
        }

        // The entry is added in brackets after the base summary, separated by a blank line; with
        // no base summary, "strong" gives just its entry label in brackets.
        CharSequence summary = super.getSummary();
        if (entry != null) {
            if (summary == null) {
                summary = "(" + entry + ")";
            } else {
                summary += "\n\n(" + entry + ")";
            }
        }
        return summary;
    }
}
