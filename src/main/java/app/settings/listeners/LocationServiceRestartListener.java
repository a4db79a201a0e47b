package app.settings.listeners;

import android.os.Handler;
import android.preference.Preference;

import com.tordelix.tzevaadom.Services.LocationService;
import com.tordelix.tzevaadom.Settings.LocationSettings;

/**
 * Preference changes that restart the location service after a short delay.
 */
public class LocationServiceRestartListener implements Preference.OnPreferenceChangeListener {

    //<editor-fold desc="Data">

    public final LocationSettings settings;

    //</editor-fold>

    //<editor-fold desc="Constructor">

    public LocationServiceRestartListener(LocationSettings settings) {
        this.settings = settings;
    }

    //</editor-fold>

    //<editor-fold desc="OnPreferenceChangeListener">

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // The 200 ms delay runs after this method returns true, so the new preference value is
        // stored before summaries refresh and the service restarts with it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                settings.updateSummaries();
                // start the location service
                LocationService.startService(settings);
            }
        }, 200);

        // True lets the preference save the new value.
        return true;
    }

    //</editor-fold>
}
