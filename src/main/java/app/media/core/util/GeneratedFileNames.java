package app.media.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names for outputs that don't take the source's name, from the current time, e.g.
 * "Audio_20240131_154500.mp3".
 */
public final class GeneratedFileNames {
    public static String getAudioFileName(String extension) {
        return createFileName("Audio_", extension);
    }

    public static String getVideoFileName(String extension) {
        return createFileName("Video_", extension);
    }

    private static String createFileName(String prefix, String extension) {
        return prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "." + extension;
    }
}
