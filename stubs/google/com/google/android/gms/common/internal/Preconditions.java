package com.google.android.gms.common.internal;

import android.os.Looper;

/**
 * Stand-in for play-services-basement's Preconditions, the checks that the real
 * play-services-tasks library calls (basement itself is left out of the build).
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) throw new NullPointerException("null reference");
        return reference;
    }

    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) throw new NullPointerException(String.valueOf(message));
        return reference;
    }

    public static void checkState(boolean expression, Object message) {
        if (!expression) throw new IllegalStateException(String.valueOf(message));
    }

    public static void checkArgument(boolean expression, Object message) {
        if (!expression) throw new IllegalArgumentException(String.valueOf(message));
    }

    public static void checkNotMainThread() {
        if (Looper.getMainLooper() == Looper.myLooper())
            throw new IllegalStateException("Must not be called on the main application thread");
    }
}
