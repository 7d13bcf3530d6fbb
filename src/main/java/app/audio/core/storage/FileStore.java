/*
 * Keeps the set of output document URIs as strings under one SharedPreferences key. Every change
 * also posts whether any file is stored to a LiveData.
 */
package app.audio.core.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the output documents that conversions wrote, in SharedPreferences.
 */
public class FileStore {
    private static final String KEY_FILES = "files";
    private final SharedPreferences preferences;
    /**
     * Holds no value until the first add or clear.
     */
    private final MutableLiveData<Boolean> changes = new MutableLiveData<>();

    public FileStore(Context context) {
        preferences = context.getSharedPreferences("file_store", Context.MODE_PRIVATE);
    }

    /**
     * Safe from any thread.
     */
    public synchronized void addFile(Uri uri) {
        // The set returned by SharedPreferences must not be modified, so it is copied first. The
        // lock keeps this read-modify-write whole against other calls on this instance.
        final Set<String> files = new HashSet<>(preferences.getStringSet(KEY_FILES, Collections.<String>emptySet()));
        files.add(uri.toString());
        // apply writes to disk in the background. Adding a URI that is already stored leaves the
        // set unchanged.
        preferences.edit().putStringSet(KEY_FILES, files).apply();
        changes.postValue(true);
    }

    public synchronized boolean hasFiles() {
        return !preferences.getStringSet(KEY_FILES, Collections.<String>emptySet()).isEmpty();
    }

    public synchronized void clearFiles() {
        // Removing the key makes later reads fall back to the empty default, so hasFiles gives
        // false.
        preferences.edit().remove(KEY_FILES).apply();
        changes.postValue(false);
    }

    /**
     * Emits whether any file is stored, after each change.
     */
    public LiveData<Boolean> getChanges() {
        return changes;
    }
}
