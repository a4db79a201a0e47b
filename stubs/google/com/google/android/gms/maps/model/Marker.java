package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' maps Marker: a marker put on a GoogleMap, as its options
 * gave it.
 */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** The marker's icon, null for the default one (for the stand-in's drawing and tests). */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
