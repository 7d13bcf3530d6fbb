/*
 * Reads a media item's duration in milliseconds on a background executor and delivers it through
 * LiveData. The LiveData holds -1 while loading, then the duration, or -2 if it could not be read.
 * Each loader has its own executor, so its requests run one after another.
 */
package app.media.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.media.util.log.Logger;

import java.util.concurrent.Executor;

public class DurationLoader {
    private final Executor executor = BackgroundExecutors.createExecutor();
    private final Context context;

    public DurationLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns -2 when the duration key is missing or any step throws, including a non-numeric
     * value in Long.parseLong. The retriever is released on every path out of the inner try.
     */
    private long extractDuration(Uri file) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                retriever.setDataSource(context, file);

                String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                if (durationStr != null) {
                    return Long.parseLong(durationStr);
                } else {
                    Logger.warn("Couldn't read duration for " + file);
                }
            } finally {
                retriever.release();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return -2L;
    }

    public LiveData<Long> loadDuration(Uri file) {
        final MutableLiveData<Long> result = new MutableLiveData<>();
        // setValue requires the main thread, so loadDuration must be called there. The background
        // result uses postValue instead.
        result.setValue(-1L);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                result.postValue(extractDuration(file));
            }
        });
        return result;
    }
}
