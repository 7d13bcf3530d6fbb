/*
 * Answers yes/no questions about a file extension by exact, case-sensitive string comparison, so
 * "MP3" does not match; FileNames.getLowerCaseExtension gives a form that does.
 */
package app.media.util;

public class AudioFormats {
    /**
     * A null extension throws NullPointerException here and in the other checks.
     */
    public static boolean isM4aFamily(String extension) {
        return extension.equals("aac") || extension.equals("mp4") || extension.equals("m4a");
    }

    public static boolean isMp4(String extension) {
        return extension.equals("mp4");
    }

    public static boolean isSupportedAudio(String extension) {
        return extension.equals("mp3")
            || extension.equals("m4a")
            || extension.equals("mp4")
            || extension.equals("aac")
            || extension.equals("flac")
            || extension.equals("wav")
            || extension.equals("3gp");
    }
}
