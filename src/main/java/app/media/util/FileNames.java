/*
 * Splits file names at the last dot into base name and extension, and rebuilds names from those
 * parts. A name without a dot has an empty extension, and addSuffixBeforeExtension and
 * buildFileName then leave out the dot when joining.
 */
package app.media.util;

import java.util.Locale;

public class FileNames {

    /**
     * For example, "song.mp3" with suffix "_cut" gives "song_cut.mp3", and "README" gives
     * "README_cut".
     */
    public static String addSuffixBeforeExtension(String file, String suffix) {
        String baseName = getBaseName(file);
        String extension = getExtension(file);

        String fileWithSuffix;
        if (!extension.isEmpty()) {
            fileWithSuffix = baseName + suffix + "." + extension;
        } else {
            fileWithSuffix = baseName + suffix;
        }
        return fileWithSuffix;
    }

    public static String buildFileName(String baseName, String suffix, String extension) {
        int maxLength = 240;

        int baseLength = baseName.length();
        int suffixLength = suffix.length();

        // Only the base name is shortened, so the 240 limit covers base plus suffix but not the
        // extension. For example, a 250-character base with suffix "_1" keeps its first 238
        // characters.
        if (baseLength + suffixLength > maxLength) {
            int retained = maxLength - suffixLength;
            baseName = baseName.substring(0, retained);
        }

        return baseName + suffix + (extension.isEmpty() ? "" : "." + extension);
    }

    public static String getLowerCaseExtension(String path) {
        return getExtension(path).toLowerCase(Locale.US);
    }

    static String getExtension(String path) {
        // The last dot counts, so "a.b.mp3" has extension "mp3". A dot in a directory part also
        // counts: "dir.x/file" gives extension "x/file".
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex == -1) {
            return "";
        } else {
            return path.substring(dotIndex + 1);
        }
    }

    static String getBaseName(String path) {
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex == -1) {
            return path;
        } else {
            return path.substring(0, dotIndex);
        }
    }

    public static String replaceExtension(String file, String extension) {
        String baseName = getBaseName(file);
        // Unlike the other builders, this always inserts a dot, even when the extension is empty.
        return baseName + "." + extension;
    }
}
