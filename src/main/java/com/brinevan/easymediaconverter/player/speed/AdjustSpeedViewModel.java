package com.brinevan.easymediaconverter.player.speed;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import app.media.core.model.MediaFile;
import app.audio.model.ConversionTask;
import app.media.util.FileNames;

import com.brinevan.easymediaconverter.player.ConvertArgs;

/**
 * Holds only the media file, used to build input and output names for the save picker.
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

    String getInputName() {
        return mediaInfo.getMimeType();
    }

    void setMediaInfo(MediaFile mediaFile) {
        mediaInfo = mediaFile;
    }
}
