package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleApiAvailabilityLight. The services the app uses are
 * the stand-ins built into the app itself, so they are always available.
 */
public class GoogleApiAvailabilityLight {
    /** Version of the services the app is built against; the stand-ins are that version. */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 1;

    GoogleApiAvailabilityLight() {
    }

    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
