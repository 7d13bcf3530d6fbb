/*
 * Holds the state for making a video: the media file whose name seeds the output name, and the
 * cover, published as a drawable plus a default flag, with the URI of a custom cover kept
 * alongside. The constructor loads a bundled default cover, so a cover is present from the start.
 * loadCoverFromUri and loadDefaultCover switch between the two kinds of cover, and each changes
 * the flag and URI only after its image was published. setMediaFile must be called before
 * getOutputFileName.
 */
package com.brinevan.easymediaconverter.player.makevideo;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.audio.model.ConversionTask;
import app.media.core.model.MediaFile;
import app.media.util.FileNames;
import app.media.util.StreamUtils;
import app.media.util.log.Logger;

import com.brinevan.easymediaconverter.player.ConvertArgs;

import java.io.InputStream;
import java.util.Objects;

public class MakeVideoViewModel extends AndroidViewModel {
    private MediaFile mediaFile;
    private final MutableLiveData<Drawable> coverLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isDefaultCover = new MutableLiveData<>();
    /**
     * Null while the default cover is shown. It is set only after a picked image has loaded.
     */
    private Uri coverUri;

    public MakeVideoViewModel(@NonNull Application application) {
        super(application);
        loadDefaultCover();
    }

    @NonNull
    private String getDefaultExtension() {
        return "mp4";
    }

    private void loadCoverImage(InputStream is) {
        try {
            // setValue must run on the main thread, so both loaders must be called from there.
            coverLiveData.setValue(Drawable.createFromStream(is, null));
        } finally {
            StreamUtils.closeQuietly(is);
        }
    }

    LiveData<Drawable> getCoverImage() {
        return coverLiveData;
    }

    @Nullable
    String getCoverName() {
        // Returns null for the default cover, or when looking up the name throws, in which case
        // the error is only logged.
        if (coverUri != null) {
            try {
                return MediaFile.fromUri(getApplication(), coverUri).getFileName();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        return null;
    }

    @Nullable
    Uri getCoverUri() {
        return coverUri;
    }

    @NonNull
    String getOutputFileName() {
        // The suffix is inserted before the old extension first, and then the extension is
        // replaced with mp4.
        final String extension = getDefaultExtension();
        // Throws NullPointerException if setMediaFile was not called first.
        final String fileName = mediaFile.getFileName();
        return FileNames.replaceExtension(
                FileNames.addSuffixBeforeExtension(fileName, ConvertArgs.getOutputSuffix(getApplication(), ConversionTask.CONVERT_TO_VIDEO)), extension);
    }

    @NonNull
    String getMimeType() {
        return "video/mp4";
    }

    @NonNull
    LiveData<Boolean> getIsDefaultCover() {
        return isDefaultCover;
    }

    void loadCoverFromUri(Uri uri) {
        try {
            // requireNonNull turns a null stream from the resolver into an exception that is
            // caught below. Because the flag and URI are updated after the image, a failed load
            // leaves the previous cover state whole.
            loadCoverImage(Objects.requireNonNull(getApplication().getContentResolver().openInputStream(uri)));
            isDefaultCover.setValue(false);
            coverUri = uri;
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    void loadDefaultCover() {
        try {
            // The bundled asset is opened as a stream and closed by loadCoverImage.
            loadCoverImage(getApplication().getAssets().open("easy-audio-converter.png"));
            isDefaultCover.setValue(true);
            coverUri = null;
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    void setMediaFile(MediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }
}
