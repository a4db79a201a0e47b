package app.settings.listeners;

import android.preference.Preference;

import app.cities.CityData;
import com.tordelix.tzevaadom.Notifications;
import com.tordelix.tzevaadom.Settings.General;

import java.util.ArrayList;

/**
 * Fires a test alert for the next selected threat, cycling nextTestThreat through 0 to 7.
 */
public class GeneralCycleClickListener implements Preference.OnPreferenceClickListener {
    public final General general;

    public GeneralCycleClickListener(General general) {
        this.general = general;
    }

    @Override // android.preference.Preference.OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        ArrayList<Integer> selectedThreats = CityData.getSelectedThreatTypes(this.general);
        // Skips unselected threats with wraparound. With threats {1} and nextTestThreat 4, it goes
        // 4, 5, 6, 7, 0, 1.
        for (int step = 0; step < 8 && !selectedThreats.contains(Integer.valueOf(this.general.nextTestThreat)) && !selectedThreats.isEmpty(); step++) {
            int next = this.general.nextTestThreat + 1;
            this.general.nextTestThreat = next;
            if (next >= 8) {
                this.general.nextTestThreat = 0;
            }
        }
        Notifications.showTestNotification(this.general, "alert", this.general.nextTestThreat);
        // Moves past the threat just shown, so repeated clicks walk through every selected threat.
        this.general.nextTestThreat++;
        if (this.general.nextTestThreat >= 8) {
            this.general.nextTestThreat = 0;
        }
        return true;
    }
}
