/*
 * Dialog button handler that, for any button, requests location permissions through the
 * LocationSettings screen held by the toggle listener it was created with.
 */
package app.settings.listeners;

import android.content.DialogInterface;

import com.tordelix.tzevaadom.Settings.LocationSettings;

public final class LocationDialogClickListener implements DialogInterface.OnClickListener {
    public final LocationToggleChangeListener toggleListener;

    public LocationDialogClickListener(LocationToggleChangeListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        LocationSettings.requestLocationPermissions(this.toggleListener.settings);
    }
}
