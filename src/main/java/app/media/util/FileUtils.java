/*
 * Creates temporary files named after a source file, and empties directories by deleting their
 * contents depth-first. Each deletion attempt is logged. deleteContents keeps the directory
 * itself.
 */
package app.media.util;

import app.media.util.log.Logger;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * File.createTempFile needs a prefix of at least three characters, so a shorter base name is
     * padded. For example, "a.mp3" gives the prefix "a___".
     */
    public static File createTempFile(String fileName, File cacheDir) throws IOException {
        final String baseName = FileNames.getBaseName(fileName);
        // A name without a dot gives the suffix "." alone.
        return File.createTempFile(baseName.length() < 3 ? baseName + "___" : baseName, "." + FileNames.getExtension(fileName), cacheDir);
    }

    public static void deleteContents(File dir) {
        File[] outputs = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read, which leaves
        // nothing to delete.
        if (outputs != null) {
            for (File output : outputs) {
                deleteRecursively(output);
            }
        }
    }

    private static void deleteRecursively(File toDelete) {
        if (toDelete == null) {
            return;
        }

        Logger.info("Deleting " + toDelete);
        // Children are removed first because File.delete only removes empty directories.
        if (toDelete.isDirectory()) {
            File[] children = toDelete.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }

        // Failures are only logged, never thrown or reported to the caller.
        boolean ok = toDelete.delete();
        Logger.info((ok ? "Deleted " : "Could not delete ") + toDelete);
    }
}
