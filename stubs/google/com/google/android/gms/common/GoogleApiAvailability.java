package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' GoogleApiAvailability: the shared checker of whether the
 * services are there (see GoogleApiAvailabilityLight).
 */
public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }
}
