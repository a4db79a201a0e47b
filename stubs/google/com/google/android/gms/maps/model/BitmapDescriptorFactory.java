package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' maps BitmapDescriptorFactory: makes the default marker
 * icon in a given hue.
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /** Hue in degrees, [0, 360). */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
