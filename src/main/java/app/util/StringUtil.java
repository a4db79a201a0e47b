package app.util;

/**
 * Small string helpers.
 */
public class StringUtil {

    /**
     * Joins a name and a number, e.g. ("threat", 3) gives "threat3".
     */
    public static String concat(String prefix, int number) {
        return prefix + number;
    }
}
