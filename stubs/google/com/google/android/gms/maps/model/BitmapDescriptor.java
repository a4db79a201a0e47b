package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' maps BitmapDescriptor: a marker icon. The stand-in only
 * has the default pin, so an icon is its hue.
 */
public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** Hue in degrees, [0, 360). */
    public float getHue() {
        return hue;
    }
}
