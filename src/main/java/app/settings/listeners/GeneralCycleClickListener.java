package app.settings.listeners;

import android.preference.Preference;

import app.cities.CityData;
import com.tordelix.tzevaadom.Notifications;
import com.tordelix.tzevaadom.Settings.General;

import java.util.ArrayList;

/**
 * Fires a test alert for the next selected id, cycling pendingMode through 0 to 7.
 */
public class GeneralCycleClickListener implements Preference.OnPreferenceClickListener {
    public final General general;

    public GeneralCycleClickListener(General general) {
        this.general = general;
    }

    @Override // android.preference.Preference.OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        ArrayList<Integer> selectedCityIds = CityData.getSelectedThreatTypes(this.general);
        // Skips unselected ids with wraparound. With ids {1} and pendingMode 4, it goes 4, 5, 6,
        // 7, 0, 1.
        for (int step = 0; step < 8 && !selectedCityIds.contains(Integer.valueOf(this.general.pendingMode)) && !selectedCityIds.isEmpty(); step++) {
            General general = this.general;
            int i = general.pendingMode + 1;
            general.pendingMode = i;
            if (i >= 8) {
                general.pendingMode = 0;
            }
        }
        Notifications.showTestNotification(this.general, "alert", this.general.pendingMode);
        General general2 = this.general;
        // Moves past the id just shown, so repeated clicks walk through every selected id.
        general2.pendingMode++;
        if (general2.pendingMode >= 8) {
            general2.pendingMode = 0;
        }
        return true;
    }
}
