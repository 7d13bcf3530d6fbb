/*
 * Sends app log lines to Android's Log under one fixed tag.
 */
package app.media.util.log;

import android.util.Log;

public final class Logger {
    private static final String TAG = "MediaConverter";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    /**
     * The message is the exception's string form, and the stack trace is attached.
     */
    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logWithException(String message, Throwable e) {
        Log.e(TAG, message, e);
    }
}
