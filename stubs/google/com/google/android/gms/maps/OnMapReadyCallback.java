package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' maps OnMapReadyCallback: told when a SupportMapFragment's
 * map is ready.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
