package app.media.util;

public final class NullCoalescer {
    /**
     * Returns dr unless it is null; if both are null, the result is null.
     */
    public static <T> T firstNonNull(T dr, T defaultReplacement) {
        return dr == null ? defaultReplacement : dr;
    }
}
