package app.core.util.text;

/**
 * Small string helpers.
 */
public class StringUtil {

    /**
     * A builder that starts with the given text, for chained appends.
     */
    public static StringBuilder createBuilder(String text) {
        return new StringBuilder(text);
    }
}
