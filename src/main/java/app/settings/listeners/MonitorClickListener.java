/*
 * Starts monitoring from the General settings screen when its preference is clicked, passing true
 * and null as the other two arguments, and reports the click as handled.
 */
package app.settings.listeners;

import android.preference.Preference;

import com.tordelix.tzevaadom.SSE.Monitor;
import com.tordelix.tzevaadom.Settings.General;

public class MonitorClickListener implements Preference.OnPreferenceClickListener {
    public final General general;

    public MonitorClickListener(General general) {
        this.general = general;
    }

    @Override // android.preference.Preference.OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        Monitor.startMonitoring(this.general, true, null);
        return true;
    }
}
