/*
 * Keeps the split state for one media file: the split point in milliseconds, whether that point
 * may be used, and the output documents created while saving. The position arrives either as a
 * fraction of the duration or as milliseconds, and each change re-checks validity, which needs a
 * quarter second on each side. Created documents are deleted on cancel or when the view model is
 * cleared, unless disableCleanup ran after they were handed over.
 */
package com.brinevan.easymediaconverter.player.split;

import android.app.Application;
import android.net.Uri;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.media.core.model.MediaFile;
import app.media.util.DocumentUtils;
import app.media.util.FileNames;
import app.media.util.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SplitViewModel extends AndroidViewModel {
    /**
     * Minimum length that each part must have.
     */
    private static final long QUARTER_SECOND_MS = 250;
    /**
     * Output documents in the order they were chosen: the first part at index 0 and the second at
     * index 1.
     */
    private final List<Uri> createdUris = new ArrayList<>();
    private MediaFile media;
    /**
     * A value of 1 means no duration is known yet. It keeps msToFraction from dividing by zero and
     * lets setDuration detect the first real duration.
     */
    private long durationMs = 1;
    private boolean cleanupEnabled = true;
    private final MutableLiveData<Boolean> canSplit = new MutableLiveData<>();
    private final MutableLiveData<Boolean> tooShort = new MutableLiveData<>();
    private final MutableLiveData<Long> splitPosition = new MutableLiveData<>();

    public SplitViewModel(Application application) {
        super(application);
        canSplit.setValue(false);
        tooShort.setValue(false);
        splitPosition.setValue(1L);
    }

    private void clampSplitPosition(long candidatePositionMs) {
        // With a 10000 ms duration, -5 becomes 0 and 12000 becomes 10000.
        final long clampedPosition = Math.min(Math.max(0, candidatePositionMs), durationMs);
        splitPosition.setValue(clampedPosition);
        updateValidity();
    }

    private void deleteCreatedUris() {
        if (cleanupEnabled) {
            for (Uri createdUri : createdUris) {
                Logger.debug("Cleaning up: Removing newly created document " + createdUri);
                DocumentUtils.deleteDocument(getApplication(), createdUri);
            }

            // The list is cleared only when cleanup is on; with cleanup off the documents stay
            // reachable through getCreatedUri.
            createdUris.clear();
        }
    }

    private long fractionToMs(float fraction) {
        // Truncates: 0.3333 of 10000 ms gives 3333 ms.
        return (long) (fraction * durationMs);
    }

    private void updateValidity() {
        final long splitMs = Objects.requireNonNull(splitPosition.getValue());
        // With a 10000 ms duration, 250 through 9750 ms is valid. Media shorter than 500 ms has no
        // valid point at all.
        final boolean willBeValid = splitMs >= QUARTER_SECOND_MS &&
                splitMs <= (durationMs - QUARTER_SECOND_MS);
        // tooShort is the inverse of canSplit. Each is posted only when it changes, so media too
        // short from the first duration still shows the warning.
        if (willBeValid != Objects.requireNonNull(canSplit.getValue())) {
            canSplit.setValue(willBeValid);
        }
        if (willBeValid == Objects.requireNonNull(tooShort.getValue())) {
            tooShort.setValue(!willBeValid);
        }
    }

    @Override
    protected void onCleared() {
        deleteCreatedUris();
        super.onCleared();
    }

    String getFirstOutputName() {
        return FileNames.addSuffixBeforeExtension(media.getFileName(), " (1)");
    }

    String getSecondOutputName() {
        return FileNames.addSuffixBeforeExtension(media.getFileName(), " (2)");
    }

    String getMimeType() {
        return media.getMimeType();
    }

    float msToFraction(long ms) {
        return 1f * ms / durationMs;
    }

    Uri getCreatedUri(int index) {
        return createdUris.get(index);
    }

    boolean needsSecondOutput() {
        // True after the first location is recorded, and false once both are recorded.
        return createdUris.size() < 2;
    }

    void cleanUp() {
        deleteCreatedUris();
    }

    void addCreatedUri(Uri newUri) {
        createdUris.add(newUri);
    }

    void setPositionFraction(float fraction) {
        splitPosition.setValue(fractionToMs(fraction));
        updateValidity();
    }

    void setSplitPositionMs(long candidateSplitPosition) {
        clampSplitPosition(candidateSplitPosition);
    }

    void setDuration(long durationMs) {
        // Only the first real duration centres the point, for example 10000 ms puts it at 5000.
        // Later durations keep the position the user chose.
        if (this.durationMs <= 1) {
            splitPosition.setValue(durationMs / 2);
        }
        this.durationMs = durationMs;
        updateValidity();
    }

    void setMedia(MediaFile media) {
        this.media = media;
    }

    void disableCleanup() {
        cleanupEnabled = false;
    }

    /**
     * The documents of an earlier save belong to the caller, so a new save starts with none.
     */
    void startNewSave() {
        createdUris.clear();
        cleanupEnabled = true;
    }

    LiveData<Boolean> getCanSplit() {
        return canSplit;
    }

    LiveData<Boolean> getTooShort() {
        return tooShort;
    }

    LiveData<Long> getSplitPosition() {
        return splitPosition;
    }
}
