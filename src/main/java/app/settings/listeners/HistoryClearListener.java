/*
 * Whatever the new value, a change to this preference blanks the HistoryAlerts entry in the
 * private last_history preferences file and then accepts the change.
 */
package app.settings.listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

import com.tordelix.tzevaadom.Settings.General;

public class HistoryClearListener implements Preference.OnPreferenceChangeListener {
    public final General general;

    public HistoryClearListener(General general) {
        this.general = general;
    }

    @Override // android.preference.Preference.OnPreferenceChangeListener
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SharedPreferences.Editor edit = this.general.getSharedPreferences("last_history", Context.MODE_PRIVATE).edit();
        edit.putString("HistoryAlerts", "");
        // apply writes in the background, so the cleared value may reach disk after this method
        // returns.
        edit.apply();
        return true;
    }
}
