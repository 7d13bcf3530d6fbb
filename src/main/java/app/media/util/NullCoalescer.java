package app.media.util;

public final class NullCoalescer {
    /**
     * Returns value unless it is null; if both are null, the result is null.
     */
    public static <T> T firstNonNull(T value, T defaultReplacement) {
        return value == null ? defaultReplacement : value;
    }
}
