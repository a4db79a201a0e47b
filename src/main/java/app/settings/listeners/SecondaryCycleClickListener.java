package app.settings.listeners;

import android.preference.Preference;

import app.cities.CityData;
import com.tordelix.tzevaadom.Notifications;
import com.tordelix.tzevaadom.Settings.Secondary;

import java.util.ArrayList;

/**
 * Fires a test notification for the next selected secondary id, cycling through ids 0 to 7.
 */
public class SecondaryCycleClickListener implements Preference.OnPreferenceClickListener {
    public final Secondary secondary;

    public SecondaryCycleClickListener(Secondary secondary) {
        this.secondary = secondary;
    }

    @Override // android.preference.Preference.OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        ArrayList<Integer> selectedCityIds = CityData.getSelectedThreatTypes(this.secondary);
        // Advances the counter until it matches a selected id, wrapping after 7. With ids {2,5}
        // and counter 3, it stops at 5.
        for (int step = 0; step < 8 && !selectedCityIds.contains(Integer.valueOf(this.secondary.counter)) && !selectedCityIds.isEmpty(); step++) {
            Secondary secondary = this.secondary;
            int i = secondary.counter + 1;
            secondary.counter = i;
            if (i >= 8) {
                secondary.counter = 0;
            }
        }
        // The test notification is shown before the counter moves on.
        Notifications.showTestNotification(this.secondary, "secondary_alert", this.secondary.counter);
        Secondary secondary2 = this.secondary;
        // Pre-advances the counter so the next click starts past this id. For example, 7 wraps to
        // 0.
        secondary2.counter++;
        if (secondary2.counter >= 8) {
            secondary2.counter = 0;
        }
        return true;
    }
}
