/*
 * Holds the convert screen's state: the media file, the chosen output format, and for each format
 * its bitrate tables and the user's current bitrate selection. The format starts at MP3, and
 * tables are registered only for MP3, M4A and AAC, so every other format reports no bitrate modes.
 * All bitrate calls read or write the entry for the current format, so switching away from a
 * format and back restores its earlier selection. setFile must be called before getFileFormat or
 * getOutputPath, which read the media file.
 */
package com.brinevan.easymediaconverter.player.convert;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;

import app.media.core.model.MediaFile;
import app.audio.model.AudioFormat;
import app.audio.model.BitrateTables;
import app.audio.model.BitrateTables.BitrateMode;
import app.audio.model.BitrateTables.BitrateOption;
import app.audio.model.BitrateTables.BitrateSetting;
import app.audio.model.ConversionTask;
import app.media.util.FileNames;
import app.media.core.util.GeneratedFileNames;

import com.brinevan.easymediaconverter.player.ConvertArgs;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConvertActionViewModel extends AndroidViewModel {
    /**
     * Maps each format to the modes it offers. A format with no key has no bitrate controls.
     */
    private final HashMap<AudioFormat, Map<BitrateMode, BitrateOption>> bitrateOptionsByFormat = new HashMap<>();
    /**
     * A format with no key uses the default bitrate.
     */
    private final HashMap<AudioFormat, BitrateSelection> selectedBitrates = new HashMap<>();

    private MediaFile mediaFile;
    private AudioFormat format;

    public ConvertActionViewModel(@NonNull Application application) {
        super(application);

        format = AudioFormat.MP3;
        bitrateOptionsByFormat.put(format, BitrateTables.getMp3BitrateOptions());
        bitrateOptionsByFormat.put(AudioFormat.M4A, BitrateTables.getAacBitrateOptions());
        bitrateOptionsByFormat.put(AudioFormat.AAC, BitrateTables.getAacBitrateOptions());
    }

    /**
     * Null clears the selection. A mode the current format's table lacks, or the mode already
     * selected, changes nothing. Switching between CBR and ABR keeps the rate in kilobits by
     * converting between the two tables.
     */
    void setBitrateMode(@Nullable BitrateMode mode) {
        if (mode == null) {
            selectedBitrates.remove(format);
        } else {
            final BitrateSelection currSelection = selectedBitrates.get(format);
            final Map<BitrateMode, BitrateOption> availableOptions = bitrateOptionsByFormat.get(format);
            if (availableOptions != null) {
                final BitrateOption cbr = availableOptions.get(BitrateMode.CBR);
                final BitrateOption abr = availableOptions.get(BitrateMode.ABR);
                final BitrateOption vbr = availableOptions.get(BitrateMode.VBR);

                // Switching between CBR and ABR keeps the current bitrate; coming from none or VBR starts at the default.
                switch (mode) {
                    case CBR:
                        if (cbr == null) {
                            return;
                        }
                        if (currSelection == null || currSelection.mode == BitrateMode.VBR) {
                            selectedBitrates.put(format, new BitrateSelection(BitrateMode.CBR, cbr, cbr.defaultProgress()));
                        } else if (currSelection.mode == BitrateMode.ABR) {
                            // Converts the old index to kilobits in the ABR table, then to the
                            // nearest index in the CBR table. For example, an ABR index worth 128
                            // kbps becomes cbr.progressFor(128).
                            final int currentKbps = currSelection.bitrateOption.valueAt(currSelection.value);
                            selectedBitrates.put(format, new BitrateSelection(BitrateMode.CBR, cbr, cbr.progressFor(currentKbps)));
                        }
                        return;

                    case ABR:
                        if (abr == null) {
                            return;
                        }
                        if (currSelection == null || currSelection.mode == BitrateMode.VBR) {
                            selectedBitrates.put(format, new BitrateSelection(BitrateMode.ABR, abr, abr.defaultProgress()));
                        } else if (currSelection.mode == BitrateMode.CBR) {
                            final int currentKbps = currSelection.bitrateOption.valueAt(currSelection.value);
                            selectedBitrates.put(format, new BitrateSelection(BitrateMode.ABR, abr, abr.progressFor(currentKbps)));
                        }
                        return;

                    case VBR:
                        // VBR values are not in kilobits, so any change into VBR starts at its
                        // default rather than converting.
                        if (vbr != null && (currSelection == null || currSelection.mode != BitrateMode.VBR)) {
                            selectedBitrates.put(format, new BitrateSelection(BitrateMode.VBR, vbr, vbr.defaultProgress()));
                        }
                }
            }
        }
    }
    
    @Nullable
    BitrateSelection getSelectedBitrate() {
        return selectedBitrates.get(format);
    }

    /**
     * Adds the convert suffix before the current file's extension, then replaces that extension
     * with the chosen format's extension.
     */
    String getOutputPath() {
        final String currentFilePath = mediaFile.getFileName();
        final String extension = format.getExtension();

        return FileNames.replaceExtension(FileNames.addSuffixBeforeExtension(currentFilePath, ConvertArgs.getOutputSuffix(getApplication(), ConversionTask.CONVERT)), extension);
    }

    /**
     * Picks the video or audio name generator by whether the format is a video container, using
     * the format's extension.
     */
    String getOutputFileName() {
        final String extension = format.getExtension();
        final String fileName;
        if (format.isVideoContainer()) {
            fileName = GeneratedFileNames.getVideoFileName(extension);
        } else {
            fileName = GeneratedFileNames.getAudioFileName(extension);
        }

        return fileName;
    }

    AudioFormat getFormat() {
        return format;
    }

    @Nullable
    BitrateSetting getBitrateSetting() {
        final BitrateSelection bitrateSelection = selectedBitrates.get(format);
        if (bitrateSelection != null) {
            return new BitrateSetting(bitrateSelection.mode, bitrateSelection.bitrateOption.valueAt(bitrateSelection.value));
        }

        return null;
    }

    @Nullable
    AudioFormat getFileFormat() {
        final String extension = FileNames.getLowerCaseExtension(mediaFile.getFileName());
        return AudioFormat.fromExtension(extension);
    }

    void selectAac() {
        format = AudioFormat.AAC;
    }

    void selectFlac() {
        format = AudioFormat.FLAC;
    }

    void selectM4a() {
        format = AudioFormat.M4A;
    }

    void selectMkv() {
        format = AudioFormat.MKV;
    }

    void selectMov() {
        format = AudioFormat.MOV;
    }

    void selectMp3() {
        format = AudioFormat.MP3;
    }

    void selectMp4() {
        format = AudioFormat.MP4;
    }

    void selectOgg() {
        format = AudioFormat.OGG;
    }

    void selectOpus() {
        format = AudioFormat.OPUS;
    }

    void selectWavePcm() {
        format = AudioFormat.WAVE_PCM;
    }

    void selectWebm() {
        format = AudioFormat.WEBM;
    }

    @Nullable
    Set<BitrateMode> getAvailableBitrateModes() {
        final Map<BitrateMode, BitrateOption> bitrateOptions = bitrateOptionsByFormat.get(format);
        if (bitrateOptions == null) {
            return null;
        }

        return bitrateOptions.keySet();
    }

    void setFile(MediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }

    /**
     * Ignored while the default is selected. The selection is replaced rather than edited because
     * its fields are final.
     */
    void setBitrate(int progress) {
        final BitrateSelection existingSelection = selectedBitrates.get(format);
        if (existingSelection != null) {
            selectedBitrates.put(format, new BitrateSelection(existingSelection.mode, existingSelection.bitrateOption, progress));
        }
    }

    /**
     * Immutable pair of a mode and its table. value is a seek bar index into bitrateOption, not
     * kilobits; valueAt turns it into the rate.
     */
    static class BitrateSelection {
        final BitrateMode mode;
        final BitrateOption bitrateOption;
        final int value;

        BitrateSelection(BitrateMode mode, BitrateOption bitrateOption, int value) {
            this.mode = mode;
            this.bitrateOption = bitrateOption;
            this.value = value;
        }
    }
}
