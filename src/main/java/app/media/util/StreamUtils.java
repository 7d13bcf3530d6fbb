/*
 * Closes a resource for cleanup paths, logging any exception instead of throwing it.
 */
package app.media.util;

import java.io.Closeable;

import app.media.util.log.Logger;

public class StreamUtils {

    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
