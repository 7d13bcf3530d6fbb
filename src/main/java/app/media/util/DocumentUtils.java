/*
 * Deletes a document given by either a file URI or a content URI, and reports success as a
 * boolean.
 */
package app.media.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import app.media.util.log.Logger;

import java.io.File;

public final class DocumentUtils {
    /**
     * Failures are logged and give false.
     */
    public static boolean deleteDocument(Context context, Uri uri) {
        try {
            // A file URI is deleted directly on disk. Any other URI goes through
            // DocumentsContract.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                return new File(uri.getPath()).delete();
            }
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }
    }
}
