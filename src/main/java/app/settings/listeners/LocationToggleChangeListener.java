package app.settings.listeners;

import android.app.AlertDialog;
import android.preference.Preference;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.Settings.LocationSettings;

/**
 * Change listener that shows the location alerts dialog when the switch is off, and runs the toggle task otherwise.
 */
public class LocationToggleChangeListener implements Preference.OnPreferenceChangeListener {

    //<editor-fold desc="Data">

    public final LocationSettings settings;

    //</editor-fold>

    //<editor-fold desc="Constructor">

    public LocationToggleChangeListener(LocationSettings settings) {
        this.settings = settings;
    }

    //</editor-fold>

    //<editor-fold desc="OnPreferenceChangeListener">

    @Override
    public boolean onPreferenceChange(Preference prefs, Object o) {
        // Reads the switch state before the change is applied, so unchecked here means the user is
        // turning alerts on and must first see the explanation dialog.
        if (!LocationSettings.alertsPreference.isChecked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(settings);
            builder.setTitle(R.string.locationAlerts);
            builder.setMessage(R.string.locationDialog);
            builder.setPositiveButton(R.string.okay, new LocationDialogClickListener(this));
            builder.setNegativeButton(R.string.close, null);
            // Not cancelable, so the dialog closes only through its OK or Close buttons.
            builder.setCancelable(false);
            builder.show();
        } else {
            // Switching off goes through the toggle task rather than this listener's return value.
            new LocationSettings.LocationToggleTask(settings, false).execute();
        }
        return false; // the new value is not applied directly
    }

    //</editor-fold>
}
