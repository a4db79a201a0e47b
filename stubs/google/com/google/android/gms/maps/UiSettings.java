package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' maps UiSettings: keeps whether the my-location button is
 * shown.
 */
public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    UiSettings() {}

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
