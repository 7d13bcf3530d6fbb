/*
 * Prepares naming and the stream type for a ringtone output. When the source's extension is not a
 * supported audio format, the output name gets an aac extension; otherwise the source name is
 * kept. The output type starts as PHONE and can be switched to alarm, notification or phone, with
 * the last setter winning. setMediaFile must come before the naming and conversion checks.
 */
package com.brinevan.easymediaconverter.player.ringtone;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import app.audio.model.StreamType;
import app.media.core.model.MediaFile;
import app.media.util.AudioFormats;
import app.media.util.FileNames;
import app.media.core.util.GeneratedFileNames;

public class AudioFormatViewModel extends AndroidViewModel {
    private MediaFile mediaFile;

    /**
     * Defaults to PHONE, so a caller that never picks a type gets a phone ringtone.
     */
    private StreamType outputType = StreamType.PHONE;


    public AudioFormatViewModel(@NonNull Application application) {
        super(application);
    }

    @NonNull
    String getOutputFileName() {
        // For an unsupported extension the base name is kept and only the extension changes to
        // aac.
        if (needsConversion()) {
            return FileNames.replaceExtension(mediaFile.getFileName(), "aac");
        } else {
            return mediaFile.getFileName();
        }
    }

    @NonNull
    String getAudioFileName() {
        // Generated independently of the media file, always with an aac extension.
        return GeneratedFileNames.getAudioFileName("aac");
    }

    @NonNull
    StreamType getOutputType() {
        return outputType;
    }

    boolean needsConversion() {
        // The extension is lowercased before the check, so a name ending in an upper-case
        // extension is judged the same as one in lower case.
        return !AudioFormats.isSupportedAudio(FileNames.getLowerCaseExtension(mediaFile.getFileName()));
    }

    void setAlarmOutput() {
        outputType = StreamType.ALARM;
    }

    void setNotificationOutput() {
        outputType = StreamType.NOTIFICATION;
    }

    void setPhoneOutput() {
        outputType = StreamType.PHONE;
    }

    void setMediaFile(MediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }
}
