/*
 * Builds the save-dialog suggestions for normalizing. The output name is the source name with the
 * normalize suffix inserted before its extension, and the MIME type is the source's own, so the
 * format stays the same. Both getters need setMediaFile first.
 */
package com.brinevan.easymediaconverter.player.normalize;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import app.audio.model.ConversionTask;
import app.media.core.model.MediaFile;
import app.media.util.FileNames;

import com.brinevan.easymediaconverter.player.ConvertArgs;

public class NormalizeViewModel extends AndroidViewModel {
    /**
     * Null until setMediaFile runs, so both getters would throw NullPointerException before that.
     */
    private MediaFile mediaFile;

    public NormalizeViewModel(@NonNull Application application) {
        super(application);
    }

    @NonNull
    String getOutputFileName() {
        return FileNames.addSuffixBeforeExtension(mediaFile.getFileName(), ConvertArgs.getOutputSuffix(getApplication(), ConversionTask.NORMALIZE));
    }

    @NonNull
    String getMimeType() {
        return mediaFile.getMimeType();
    }

    void setMediaFile(MediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }
}
