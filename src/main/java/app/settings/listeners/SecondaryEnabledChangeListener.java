package app.settings.listeners;

import android.preference.Preference;

import com.tordelix.tzevaadom.Settings.Secondary;

/**
 * Sends the new enabled-setting value through ApiRequestTask instead of letting the preference
 * store it.
 */
public class SecondaryEnabledChangeListener implements Preference.OnPreferenceChangeListener {
    public final Secondary secondary;

    public SecondaryEnabledChangeListener(Secondary secondary) {
        this.secondary = secondary;
    }

    @Override // android.preference.Preference.OnPreferenceChangeListener
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Secondary secondary = this.secondary;
        secondary.new ApiRequestTask(secondary, Boolean.parseBoolean(newValue.toString())).execute(new String[0]);
        // Returning false keeps the switch unchanged; the task is responsible for applying the
        // value.
        return false;
    }
}
