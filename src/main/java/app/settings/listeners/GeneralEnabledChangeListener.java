/*
 * Rejects direct edits to the General enabled preference and runs the asynchronous toggle task
 * with the parsed value instead.
 */
package app.settings.listeners;

import android.preference.Preference;

import com.tordelix.tzevaadom.Settings.General;

/**
 * Sends the new General enabled-setting value through ApiToggleTask.
 */
public class GeneralEnabledChangeListener implements Preference.OnPreferenceChangeListener {
    public final General general;

    public GeneralEnabledChangeListener(General general) {
        this.general = general;
    }

    @Override // android.preference.Preference.OnPreferenceChangeListener
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        General general = this.general;
        // parseBoolean gives true only for the text "true" in any letter case; anything else, such
        // as "1", becomes false.
        general.new ApiToggleTask(general, Boolean.parseBoolean(newValue.toString())).execute(new String[0]);
        // Returning false leaves the stored preference unchanged at this point.
        return false;
    }
}
