/*
 * Holds the trim range for one media file as a start and an end in milliseconds, plus two flags
 * derived from them. The range changes through bar fractions or through typed times. Typed times
 * are clamped so the start never passes the end. Every change except setDuration re-checks
 * validity, so the caller pushes the fractions again after a new duration.
 */
package com.brinevan.easymediaconverter.player.trim;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.audio.model.ConversionTask;
import app.media.core.model.MediaFile;
import app.media.util.FileNames;

import com.brinevan.easymediaconverter.player.ConvertArgs;

import java.util.Objects;

public class TrimViewModel extends AndroidViewModel {
    private MediaFile media;
    /**
     * Stays at 1 until a real duration arrives, which keeps msToFraction from dividing by zero.
     */
    private long durationMs = 1;
    private final MutableLiveData<Boolean> canTrim = new MutableLiveData<>();
    private final MutableLiveData<Boolean> tooShort = new MutableLiveData<>();
    private final MutableLiveData<Long> trimStart = new MutableLiveData<>();
    private final MutableLiveData<Long> trimEnd = new MutableLiveData<>();

    public TrimViewModel(Application application) {
        super(application);
        canTrim.setValue(false);
        tooShort.setValue(false);
        trimStart.setValue(0L);
        trimEnd.setValue(1L);
    }

    private void clampTrimEnd(long ms) {
        final long start = Objects.requireNonNull(trimStart.getValue());
        // Clamps to 0 through the duration, then never below the start: with start 2000 and
        // duration 8000, 1500 becomes 2000 and 9000 becomes 8000.
        final long clamped = Math.max(Math.min(Math.max(0, ms), durationMs), start);
        trimEnd.setValue(clamped);
        updateValidity();
    }

    private void clampTrimStart(long ms) {
        final long end = Objects.requireNonNull(trimEnd.getValue());
        // Clamps to 0 through the duration, then never above the end: with end 6000, 7000 becomes
        // 6000.
        final long clamped = Math.min(Math.min(Math.max(0, ms), durationMs), end);
        trimStart.setValue(clamped);
        updateValidity();
    }

    private long fractionToMs(float fraction) {
        return (long) (fraction * durationMs);
    }

    private void updateValidity() {
        final long start = Objects.requireNonNull(trimStart.getValue());
        final long end = Objects.requireNonNull(trimEnd.getValue());
        // A range covering the whole file is not a trim. With 8000 ms, 0 to 8000 leaves canTrim
        // false with no warning. 1000 to 1200 is a trim, but it is under 250 ms, so it is marked
        // too short.
        final boolean trimming = start > 0 || end < durationMs;
        final boolean longEnough = (end - start) >= 250;
        final boolean willBeValid = trimming && longEnough;
        final boolean willBeTooShort = !longEnough;
        if (willBeValid != Objects.requireNonNull(canTrim.getValue())) {
            canTrim.setValue(willBeValid);
        }
        if (willBeTooShort != Objects.requireNonNull(tooShort.getValue())) {
            tooShort.setValue(willBeTooShort);
        }
    }

    String getOutputName() {
        return FileNames.addSuffixBeforeExtension(media.getFileName(),
                ConvertArgs.getOutputSuffix(getApplication(), ConversionTask.TRIM));
    }

    String getMimeType() {
        return media.getMimeType();
    }

    float msToFraction(long ms) {
        return 1f * ms / durationMs;
    }

    void setFractions(float left, float right) {
        // Truncates each end: 0.25 and 0.75 of 8000 ms give 2000 and 6000.
        trimStart.setValue(fractionToMs(left));
        trimEnd.setValue(fractionToMs(right));
        updateValidity();
    }

    void setTrimEnd(long candidateTrimEnd) {
        clampTrimEnd(candidateTrimEnd);
    }

    void setTrimStart(long candidateTrimStart) {
        clampTrimStart(candidateTrimStart);
    }

    void setDuration(long durationMs) {
        // Recomputes neither the range nor validity. The fragment calls setFractions right after
        // this.
        this.durationMs = durationMs;
    }

    void setMedia(MediaFile media) {
        this.media = media;
    }

    LiveData<Boolean> getCanTrim() {
        return canTrim;
    }

    LiveData<Boolean> getTooShort() {
        return tooShort;
    }

    LiveData<Long> getTrimEnd() {
        return trimEnd;
    }

    LiveData<Long> getTrimStart() {
        return trimStart;
    }
}
