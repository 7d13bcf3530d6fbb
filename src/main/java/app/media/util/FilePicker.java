package app.media.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the system document picker intents and reads their results.
 */
public final class FilePicker {
    /**
     * Asks the user where to create a document of this MIME type, suggesting fileName.
     */
    public static Intent createSaveIntent(String mimeType, String fileName) {
        return new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_TITLE, fileName);
    }

    /**
     * Audio and video files, several at once.
     */
    public static Intent createPickMediaIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*", "video/*"})
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }

    /**
     * One image.
     */
    public static Intent createOpenIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*");
    }

    /**
     * A result without a document, including a cancelled picker, goes to onCancelled.
     */
    public static void handleSaveResult(Activity activity, int resultCode, Intent data, FilePickerCallback callback) {
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            callback.onFileSelected(data.getData());
        } else {
            callback.onCancelled();
        }
    }

    public interface FilePickerCallback {
        void onFileSelected(Uri uri);

        default void onCancelled() {
        }
    }
}
