package app.settings.listeners;

import android.preference.Preference;

import app.cities.CityData;
import com.tordelix.tzevaadom.Notifications;
import com.tordelix.tzevaadom.Settings.Secondary;

import java.util.ArrayList;

/**
 * Fires a test notification for the next selected threat, cycling through threats 0 to 7.
 */
public class SecondaryCycleClickListener implements Preference.OnPreferenceClickListener {
    public final Secondary secondary;

    public SecondaryCycleClickListener(Secondary secondary) {
        this.secondary = secondary;
    }

    @Override // android.preference.Preference.OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        ArrayList<Integer> selectedThreats = CityData.getSelectedThreatTypes(this.secondary);
        // Advances nextTestThreat until it matches a selected threat, wrapping after 7. With
        // threats {2,5} and nextTestThreat 3, it stops at 5.
        for (int step = 0; step < 8 && !selectedThreats.contains(Integer.valueOf(this.secondary.nextTestThreat)) && !selectedThreats.isEmpty(); step++) {
            int next = this.secondary.nextTestThreat + 1;
            this.secondary.nextTestThreat = next;
            if (next >= 8) {
                this.secondary.nextTestThreat = 0;
            }
        }
        // The test notification is shown before nextTestThreat moves on.
        Notifications.showTestNotification(this.secondary, "secondary_alert", this.secondary.nextTestThreat);
        // Pre-advances nextTestThreat so the next click starts past this threat. For example, 7
        // wraps to 0.
        this.secondary.nextTestThreat++;
        if (this.secondary.nextTestThreat >= 8) {
            this.secondary.nextTestThreat = 0;
        }
        return true;
    }
}
