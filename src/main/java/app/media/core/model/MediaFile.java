/*
 * Describes an opened media document by its URI plus a name, MIME type, size, modification time
 * and duration. fromUri reads file URIs from the file system and other URIs from a content query.
 * fromResultIntent turns a picker result into a list of these. Identity rests on the URI alone, so
 * the same document picked twice compares equal.
 */
package app.media.core.model;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import app.media.common.util.MimeTypes;
import app.media.util.FileNames;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A media document the user opened: its URI and what its provider tells of it. Two files are equal
 * when their URIs are.
 */
public class MediaFile {
    private final Uri uri;
    private final String fileName;
    private final String mimeType;
    private final long size;
    private final long lastModified;
    /**
     * -1 when the provider gives no duration; DurationLoader then reads it from the media.
     */
    private final long durationMs;

    private MediaFile(Uri uri, String fileName, String mimeType, long size, long lastModified, long durationMs) {
        this.uri = uri;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.size = size;
        this.lastModified = lastModified;
        this.durationMs = durationMs;
    }

    /**
     * Reads a file: URI from the file system, and any other from its provider's columns. Missing
     * columns leave the name as the URI's last segment and the numbers at 0, or -1 for the duration.
     */
    public static MediaFile fromUri(Context context, Uri uri) {
        // Defaults used when the provider omits a column: the URI's last segment as the name, 0
        // for size and time, and -1 for duration.
        String fileName = uri.getLastPathSegment();
        long size = 0, lastModified = 0, durationMs = -1;

        // A file URI has no provider to query, so the file itself is read.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            final File file = new File(uri.getPath());
            fileName = file.getName();
            size = file.length();
            lastModified = file.lastModified();
        } else {
            // A null projection asks for every column. Only the first row is read.
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                // The query can return null or an empty cursor, in which case the defaults stand.
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndex gives -1 for an absent column, which each check below skips.
                    final int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    final int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                    final int modifiedColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                    final int durationColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION);
                    // The name and duration also skip null values, so they keep their defaults.
                    if (nameColumn >= 0 && !cursor.isNull(nameColumn)) {
                        fileName = cursor.getString(nameColumn);
                    }
                    if (sizeColumn >= 0) {
                        size = cursor.getLong(sizeColumn);
                    }
                    if (modifiedColumn >= 0) {
                        lastModified = cursor.getLong(modifiedColumn);
                    }
                    if (durationColumn >= 0 && !cursor.isNull(durationColumn)) {
                        durationMs = cursor.getLong(durationColumn);
                    }
                }
            }
        }

        // The resolver may know no type for the URI; the type is then taken from the file name's
        // extension. For example, "song.flac" gives audio/flac.
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType == null) {
            mimeType = MimeTypes.getMimeType(FileNames.getLowerCaseExtension(fileName));
        }
        return new MediaFile(uri, fileName, mimeType, size, lastModified, durationMs);
    }

    /**
     * The files a picker returned: several in its ClipData, or one as its data.
     */
    public static List<MediaFile> fromResultIntent(Context context, Intent data) {
        final List<MediaFile> files = new ArrayList<>();
        // A multi-select picker returns its files as ClipData. A single pick may only set the data
        // URI.
        final ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                files.add(fromUri(context, clipData.getItemAt(i).getUri()));
            }
        } else if (data.getData() != null) {
            // With neither ClipData nor data, the list stays empty.
            files.add(fromUri(context, data.getData()));
        }
        return files;
    }

    public Uri getUri() {
        return uri;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getDurationMs() {
        return durationMs;
    }

    @Override
    public boolean equals(Object o) {
        // Compares URIs only, and hashCode matches, so sets and maps treat two reads of one
        // document as one entry.
        return o instanceof MediaFile && uri.equals(((MediaFile) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
