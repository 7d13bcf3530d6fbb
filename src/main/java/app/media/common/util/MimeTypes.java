package app.media.common.util;

import android.webkit.MimeTypeMap;

import app.audio.model.AudioFormat;

public final class MimeTypes {
    /**
     * Takes a lower-case extension without the dot. Unknown extensions give a generic binary type.
     */
    public static String getMimeType(String extension) {
        final AudioFormat format = AudioFormat.fromExtension(extension);
        if (format != null) {
            return format.getMimeType();
        }
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "application/octet-stream";
    }
}
