package app.util;

/**
 * Small string helpers.
 */
public class StringUtil {

    /**
     * Appends a number to a text, e.g. ("threat", 3) gives "threat3".
     */
    public static String concat(String text, int number) {
        return text + number;
    }
}
