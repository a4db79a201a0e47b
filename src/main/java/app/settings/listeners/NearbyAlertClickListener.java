package app.settings.listeners;

import android.preference.Preference;

import com.tordelix.tzevaadom.Notifications;
import com.tordelix.tzevaadom.Settings.LocationSettings;

import java.util.ArrayList;

import app.cities.CityData;

/**
 * Preference click listener that shows a nearby alert notification, cycling through the allowed values.
 */
public class NearbyAlertClickListener implements Preference.OnPreferenceClickListener {

    //<editor-fold desc="Data">

    public final LocationSettings settings;

    //</editor-fold>

    //<editor-fold desc="Constructor">

    public NearbyAlertClickListener(LocationSettings settings) {
        this.settings = settings;
    }

    //</editor-fold>

    //<editor-fold desc="OnPreferenceClickListener">

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Moves nextTestThreat forward, wrapping at 8, until it matches a selected threat; with
        // no selected threats (or none of 0..7) the current value is used as is.
        ArrayList<Integer> selectedThreats = CityData.getSelectedThreatTypes(settings);
        for (int step = 0; step < 8 && !selectedThreats.contains(settings.nextTestThreat) && !selectedThreats.isEmpty(); step++) {
            settings.nextTestThreat++;
            if (settings.nextTestThreat >= 8) {
                settings.nextTestThreat = 0;
            }
        }
        Notifications.showTestNotification(settings, "nearby_alert", settings.nextTestThreat);
        // Advance past the value just shown so the next click starts from the following index,
        // again wrapping 7 to 0.
        settings.nextTestThreat++;
        if (settings.nextTestThreat >= 8) {
            settings.nextTestThreat = 0;
        }
        // Returning true marks the click as handled.
        return true;
    }

    //</editor-fold>
}
