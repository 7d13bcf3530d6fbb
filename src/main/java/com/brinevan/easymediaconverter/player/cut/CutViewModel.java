/*
 * Holds the cut span in milliseconds as observable start and end times, and derives from them
 * whether a cut is allowed and whether the remaining recording would be too short. Times arrive
 * either as bar fractions through setRange or as typed values through the user setters, and the
 * user setters clamp them to the duration and to each other. Every path that changes a time ends
 * in updateValidity, which republishes canCut and tooShort only when they change. The fragment
 * must call setMediaInfo and setDuration first; the output name, MIME type and time conversions
 * depend on them.
 */
package com.brinevan.easymediaconverter.player.cut;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.media.core.model.MediaFile;
import app.audio.model.ConversionTask;
import app.media.util.FileNames;

import com.brinevan.easymediaconverter.player.ConvertArgs;

import java.util.Objects;

public class CutViewModel extends AndroidViewModel {

    private final MutableLiveData<Boolean> canCut = new MutableLiveData<>();
    private final MutableLiveData<Boolean> tooShort = new MutableLiveData<>();
    private final MutableLiveData<Long> startTime = new MutableLiveData<>();
    private final MutableLiveData<Long> endTime = new MutableLiveData<>();
    /**
     * Starts at 1 so timeToFraction divides by a nonzero value before the real duration is set.
     */
    private long duration = 1;
    private MediaFile mediaInfo;

    /**
     * Every LiveData gets a seed value, so the requireNonNull calls on getValue throughout this
     * class and the fragment succeed from the start.
     */
    public CutViewModel(@NonNull Application application) {
        super(application);
        canCut.setValue(false);
        tooShort.setValue(false);
        startTime.setValue(0L);
        endTime.setValue(1L);
    }

    private void setEndTime(long eTime) {
        final long beginTime = Objects.requireNonNull(startTime.getValue());
        // Limits the end to the range 0 to duration, then raises it to the start if it is smaller;
        // for example, with a duration of 10000 and a start of 3000, an input of 12000 becomes
        // 10000 and an input of -5 becomes 3000.
        eTime = Math.max(Math.min(Math.max(0, eTime), duration), beginTime);
        this.endTime.setValue(eTime);
        updateValidity();
    }

    private void setStartTime(long sTime) {
        final long endTime = Objects.requireNonNull(this.endTime.getValue());
        // Limits the start to the range 0 to duration, then lowers it to the end if it is larger;
        // for example, an input of 7000 with an end of 6000 becomes 6000.
        sTime = Math.min(Math.min(Math.max(0, sTime), duration), endTime);
        startTime.setValue(sTime);
        updateValidity();
    }

    private long fractionToTime(float fraction) {
        // Truncates toward zero; for example, 0.3333 of 10000 ms gives 3333 ms.
        return (long) (fraction * duration);
    }

    LiveData<Long> getEndTime() {
        return endTime;
    }

    LiveData<Long> getStartTime() {
        return startTime;
    }

    String buildOutputName() {
        return FileNames.addSuffixBeforeExtension(mediaInfo.getFileName(), ConvertArgs.getOutputSuffix(getApplication(),
                ConversionTask.CUT));
    }

    String getMimeType() {
        return mediaInfo.getMimeType();
    }

    float timeToFraction(long time) {
        // The float cast avoids integer division; for example, 2500 of 10000 gives 0.25.
        return time / (float) duration;
    }

    private void updateValidity() {
        final long startTime = Objects.requireNonNull(this.startTime.getValue());
        final long endTime = Objects.requireNonNull(this.endTime.getValue());

        final long cutDuration = endTime - startTime;
        // Example: with a duration of 10000, a start of 2000 and an end of 9900, the cut is 7900
        // and 2100 remains, so canCut is true; with a start of 0 and the same end, only 100
        // remains, so tooShort is true and canCut is false.
        final long remainingDuration = duration - cutDuration;
        final boolean hasCutAnything = cutDuration > 0;
        // At least 250 ms of the recording must remain after the cut.
        final boolean willHaveRemainder = remainingDuration >= 250;
        final boolean canCut = hasCutAnything && willHaveRemainder;
        final boolean tooShort = !willHaveRemainder;

        // Values are written only when they differ, so observers such as the host's state callback
        // fire only on real changes.
        if (canCut != Objects.requireNonNull(this.canCut.getValue())) {
            this.canCut.setValue(canCut);
        }
        if (tooShort != Objects.requireNonNull(this.tooShort.getValue())) {
            this.tooShort.setValue(tooShort);
        }
    }

    void setEndTimeFromUser(long eTime) {
        setEndTime(eTime);
    }

    void setStartTimeFromUser(long sTime) {
        setStartTime(sTime);
    }

    void setRange(float startFraction, float endFraction) {
        // The fractions are used as given, without the clamping that the user setters apply.
        startTime.setValue(fractionToTime(startFraction));
        endTime.setValue(fractionToTime(endFraction));
        updateValidity();
    }

    /**
     * Only stores the value; the stored times and validity stay unchanged until setRange or a
     * setter runs.
     */
    void setDuration(long duration) {
        this.duration = duration;
    }

    void setMediaInfo(MediaFile mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    LiveData<Boolean> getCanCut() {
        return canCut;
    }

    LiveData<Boolean> getTooShort() {
        return tooShort;
    }
}
