package app.settings.listeners;

import com.tordelix.tzevaadom.Settings.LocationSettings;
import com.tordelix.tzevaadom.UI.Elements.SliderPreference;

/**
 * Slider value-change listener for the location settings.
 */
public class SliderValueListener implements SliderPreference.OnValueChangeListener {

    //<editor-fold desc="Data">

    public final LocationSettings settings;

    //</editor-fold>

    //<editor-fold desc="Constructor">

    public SliderValueListener(LocationSettings settings) {
        // Kept so value-change callbacks can reach the settings activity.
        this.settings = settings;
    }

    //</editor-fold>
}
