/*
 * Holds the audio format chosen for extraction and the source media file, and builds from them the
 * output name and MIME type. The fragment calls setMediaInfo first, then a select method for each
 * chip the user checks; buildOutputName and isMp4Container read the media file, while getMimeType
 * depends only on the format.
 */
package com.brinevan.easymediaconverter.player.extractaudio;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import app.media.core.model.MediaFile;
import app.audio.model.AudioFormat;
import app.audio.model.ConversionTask;
import app.media.util.FileNames;
import app.media.common.util.MimeTypes;

import com.brinevan.easymediaconverter.player.ConvertArgs;

public class ExtractAudioViewModel extends AndroidViewModel {

    /**
     * M4A until a select method runs.
     */
    private AudioFormat format = AudioFormat.M4A;

    private MediaFile mediaInfo;

    public ExtractAudioViewModel(@NonNull Application application) {
        super(application);
    }

    String buildOutputName() {
        final String originalName = mediaInfo.getFileName();
        final String extension = format.getExtension();
        // The conversion suffix is inserted before the source's extension, and that extension is
        // then replaced by the extension of the chosen format.
        return FileNames.replaceExtension(FileNames.addSuffixBeforeExtension(originalName,
                ConvertArgs.getOutputSuffix(getApplication(), ConversionTask.CONVERT)), extension);
    }

    /**
     * The MIME type of the chosen format, derived from its extension.
     */
    String getMimeType() {
        return MimeTypes.getMimeType(format.getExtension());
    }

    AudioFormat getFormat() {
        return format;
    }

    boolean isMp4Container() {
        // Decides only from the lowercase file-name extension and does not inspect the content; an
        // extension that maps to MP4 or M4A counts as an MP4 container.
        final AudioFormat audioFormat = AudioFormat.fromExtension(FileNames.getLowerCaseExtension(mediaInfo.getFileName()));
        return audioFormat == AudioFormat.MP4 || audioFormat == AudioFormat.M4A;
    }

    void selectAac() {
        this.format = AudioFormat.AAC;
    }

    void selectFlac() {
        this.format = AudioFormat.FLAC;
    }

    void selectM4a() {
        this.format = AudioFormat.M4A;
    }

    void selectMp3() {
        this.format = AudioFormat.MP3;
    }

    void selectOgg() {
        this.format = AudioFormat.OGG;
    }

    void selectOpus() {
        this.format = AudioFormat.OPUS;
    }

    void selectWavePcm() {
        this.format = AudioFormat.WAVE_PCM;
    }

    void setMediaInfo(MediaFile mediaInfo) {
        this.mediaInfo = mediaInfo;
    }
}
