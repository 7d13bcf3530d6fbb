package com.brinevan.easymediaconverter.player.speed;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import app.media.core.model.MediaFile;
import app.audio.model.ConversionTask;
import app.media.util.FileNames;

import com.brinevan.easymediaconverter.player.ConvertArgs;

/**
 * Holds only the media file, used for the save picker's MIME type and output name.
 * setMediaInfo must come first.
 */
public class AdjustSpeedViewModel extends AndroidViewModel {
    private MediaFile mediaInfo;

    public AdjustSpeedViewModel(Application application) {
        super(application);
    }

    String getOutputName() {
        return FileNames.addSuffixBeforeExtension(mediaInfo.getFileName(),
                ConvertArgs.getOutputSuffix(getApplication(), ConversionTask.ADJUST_SPEED));
    }

    String getMimeType() {
        return mediaInfo.getMimeType();
    }

    void setMediaInfo(MediaFile mediaFile) {
        mediaInfo = mediaFile;
    }
}
