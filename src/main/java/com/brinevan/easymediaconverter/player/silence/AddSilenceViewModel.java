/*
 * Holds the add-silence choices: the insertion point and the silence duration as LiveData in
 * milliseconds, starting at 0 and one minute. It also holds the media file, which supplies the
 * output name and MIME type, so setMediaInfo must come first. The media duration bounds the
 * insertion point and converts seek bar fractions to and from milliseconds.
 */
package com.brinevan.easymediaconverter.player.silence;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.media.core.model.MediaFile;
import app.audio.model.ConversionTask;
import app.media.util.FileNames;

import com.brinevan.easymediaconverter.player.ConvertArgs;

import java.util.concurrent.TimeUnit;

public class AddSilenceViewModel extends AndroidViewModel {
    private final MutableLiveData<Long> insertionPoint = new MutableLiveData<>();
    private final MutableLiveData<Long> silenceDuration = new MutableLiveData<>();
    private MediaFile mediaInfo;
    /**
     * Starts at 1 so that millisToFraction has a non-zero divisor before the real duration is set.
     */
    private long maxDurationMs = 1;

    public AddSilenceViewModel(Application application) {
        super(application);

        insertionPoint.setValue(0L);
        silenceDuration.setValue(TimeUnit.MINUTES.toMillis(1));
    }

    String getOutputName() {
        return FileNames.addSuffixBeforeExtension(mediaInfo.getFileName(),
                ConvertArgs.getOutputSuffix(getApplication(), ConversionTask.ADD_SILENCE));
    }

    long getMaxSilenceDuration() {
        return TimeUnit.HOURS.toMillis(1);
    }

    String getMimeType() {
        return mediaInfo.getMimeType();
    }

    long getMinSilenceDuration() {
        return TimeUnit.SECONDS.toMillis(1);
    }

    float millisToFraction(long value) {
        return (float) value / maxDurationMs;
    }

    LiveData<Long> getInsertionPoint() {
        return insertionPoint;
    }

    void setInsertionPoint(long value) {
        insertionPoint.setValue(clamp(value));
    }

    void setInsertionFraction(float value) {
        // Not clamped, because the fractions the fragment passes come from seek bar progress over
        // max and so lie between 0 and 1.
        insertionPoint.setValue(fractionToMillis(value));
    }

    private long clamp(long value) {
        return Math.min(Math.max(0, value), maxDurationMs);
    }

    private long fractionToMillis(float fraction) {
        // Truncates toward zero: 0.25 of 120000 ms gives 30000.
        return (long) (fraction * maxDurationMs);
    }

    void setSilenceDuration(long duration) {
        // Example: 500 ms becomes 1000, and two hours becomes 3600000.
        final long clamped = Math.max(Math.min(duration, getMaxSilenceDuration()), getMinSilenceDuration());
        silenceDuration.setValue(clamped);
    }

    void setMaxDuration(long value) {
        // Called on every duration update the fragment observes from the player.
        maxDurationMs = value;
    }

    void setMediaInfo(MediaFile mediaFile) {
        mediaInfo = mediaFile;
    }

    LiveData<Long> getSilenceDuration() {
        return silenceDuration;
    }
}
