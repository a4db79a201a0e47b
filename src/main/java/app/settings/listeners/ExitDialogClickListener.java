package app.settings.listeners;

import android.content.DialogInterface;

import com.tordelix.tzevaadom.Settings.LocationSettings;

/**
 * Dialog click listener that closes the location settings activity.
 */
public class ExitDialogClickListener implements DialogInterface.OnClickListener {

    //<editor-fold desc="Data">

    public final LocationSettings settings;

    //</editor-fold>

    //<editor-fold desc="Constructor">

    public ExitDialogClickListener(LocationSettings settings) {
        this.settings = settings;
    }

    //</editor-fold>

    //<editor-fold desc="OnClickListener">

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Closes the settings activity whichever dialog button was pressed; the button index is
        // ignored.
        settings.finish();
    }

    //</editor-fold>
}
