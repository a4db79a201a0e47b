/*
 * Two Android vibration timing patterns in milliseconds that alternate off and on, each starting
 * with a zero delay.
 */
package app.config;

public class VibrationPatterns {

    // ============================
    // Vibration patterns (Android)
    // ============================
    public static final long[] shortVibratePattern = { 0L, 600L, 70L, 600L, 70L };
    public static final long[] longVibratePattern = { 0L, 1000L, 70L, 1000L, 70L, 1000L };
}
