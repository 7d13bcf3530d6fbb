/*
 * Reads a whole file or raw resource as text, line by line, in the platform default charset.
 * Errors do not propagate: the exception's text is returned in place of the content, so callers
 * cannot tell it from file text.
 */
package app.media.util;

import android.content.Context;

import app.media.util.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class TextFiles {

    public static String readFile(File file) {
        try {
            return readStream(new FileInputStream(file));
        } catch (Exception e) {
            Logger.logException(e);
            return e.toString();
        }
    }

    private static String readStream(InputStream stream) throws IOException {
        StringBuilder sb = new StringBuilder();
        // try-with-resources closes the reader, and with it the stream, also when reading fails.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            // readLine drops line endings, so each line, including the last, is ended with '\n'.
            // CRLF input comes out with plain '\n'.
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    public static String readRawResource(Context context, int rawResId) {
        try {
            return readStream(context.getResources().openRawResource(rawResId));
        } catch (Exception e) {
            Logger.logException(e);
            return e.toString();
        }
    }
}
