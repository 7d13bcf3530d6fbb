/*
 * Drives the trim screen: a two-pin range bar and two time labels choose a start and an end, and
 * one save-picker round passes that range to the host activity. TrimViewModel holds start, end and
 * validity in milliseconds. The fragment converts pin indices into fractions of the bar's last
 * tick for the view model. When a time changes outside a drag, it moves the pins back into place
 * and seeks the shared player to whichever end changed. The host activity is cast to PlayerHost
 * and TrimCallback, so it has to implement both.
 */
package com.brinevan.easymediaconverter.player.trim;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import app.media.common.dialog.TimeEntryDialogFragment;
import app.media.util.FilePicker;
import app.media.util.TimeFormatter;

import com.appyvet.materialrangebar.RangeBar;
import com.brinevan.easymediaconverter.R;
import com.brinevan.easymediaconverter.player.ActionHost;
import com.brinevan.easymediaconverter.player.PlayerHost;
import com.brinevan.easymediaconverter.player.PlayerViewModel;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host calls isReadyForAction to enable its action, and calls pickOutputLocation to start the
 * save.
 */
public class TrimActionFragment extends Fragment implements ActionHost {
    /**
     * Request codes that separate the save result from the results of the two time dialogs in
     * onActivityResult.
     */
    private static final int REQUEST_TRIM_DOC = 1;
    private static final int REQUEST_TRIM_TIME_BEFORE_PICKER = 2;
    private static final int REQUEST_TRIM_TIME_AFTER_PICKER = 3;
    private static final String INTENT_EXTRA_MS = "INTENT_EXTRA_MS";
    private TrimViewModel trimViewModel;
    private PlayerViewModel playerViewModel;
    private RangeBar rangeBar;

    public static TrimActionFragment newInstance() {
        return new TrimActionFragment();
    }

    private float getLeftFraction() {
        // Pin index as a fraction of the last tick: index 25 of 100 gives 0.25.
        return 1f * rangeBar.getLeftIndex() / rangeBar.getTickEnd();
    }

    private float getRightFraction() {
        return 1f * rangeBar.getRightIndex() / rangeBar.getTickEnd();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        trimViewModel = new ViewModelProvider(this).get(TrimViewModel.class);
        playerViewModel = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(PlayerViewModel.class);

        trimViewModel.setMedia(playerViewModel.getMediaFile());

        final View view = Objects.requireNonNull(getView());

        final TextView beforeTextView = view.findViewById(R.id.trim_before_textview);
        final TextView afterTextView = view.findViewById(R.id.trim_after_textview);
        final String beforeTimeContentDescription =
                getString(R.string.trimBeforeContentDescription);
        final String afterTimeContentDescription =
                getString(R.string.trimAfterContentDescription);
        rangeBar = view.findViewById(R.id.range_seekbar);
        final TextView tooShort = view.findViewById(R.id.recording_too_short_warning);
        // Select the whole range.
        rangeBar.setRangePinsByIndices(0, (int) rangeBar.getTickEnd());
        // setDuration alone recomputes nothing, so the current pin fractions are pushed again to
        // get start, end and validity in milliseconds. With ticks 0 to 100 and the full range
        // selected, 8000 ms gives 0 to 8000.
        playerViewModel.getDurationMs().observe(getViewLifecycleOwner(), durationMs -> {
            trimViewModel.setDuration(Objects.requireNonNull(durationMs));
            // Adjust to match duration
            trimViewModel.setFractions(getLeftFraction(), getRightFraction());
        });
        // Re-checks the host's actions when trimming becomes possible or impossible. getActivity() can be
        // null once the fragment is detached.
        trimViewModel.getCanTrim().observe(getViewLifecycleOwner(), ignored -> {
            if (getActivity() != null) {
                ((PlayerHost) getActivity()).onActionStateChanged();
            }
        });
        trimViewModel.getTooShort().observe(getViewLifecycleOwner(), isTooShort -> tooShort.setVisibility(Objects
                .requireNonNull(isTooShort) ? View.VISIBLE : View.INVISIBLE));

        // applyingRange marks pin moves made by the observers, so the listener does not treat them
        // as drags. userDragging is true while the listener pushes a drag into the view model, so
        // the observers it triggers leave the pins where the user put them.
        final AtomicBoolean applyingRange = new AtomicBoolean(false);
        final AtomicBoolean userDragging = new AtomicBoolean(false);
        final StringBuilder timeBuilder = new StringBuilder();
        trimViewModel.getTrimStart().observe(getViewLifecycleOwner(), trimStartMs -> {
            TimeFormatter.setElapsedDescriptionFormatted(timeBuilder, beforeTextView,
                    Objects.requireNonNull(trimStartMs), beforeTimeContentDescription);
            // Without this guard, truncation would move the pins: with 100 ticks and 999 ms, index
            // 33 gives 329 ms, which maps back to index 32.
            if (!userDragging.get()) {
                final int index = (int) (trimViewModel.msToFraction(trimStartMs)
                        * rangeBar.getTickEnd());
                if (index != rangeBar.getLeftIndex()) {
                    applyingRange.set(true);
                    // Moves only the left pin and keeps the right one where it is.
                    rangeBar.setRangePinsByIndices(index, rangeBar.getRightIndex());
                    applyingRange.set(false);
                }
            }
        });
        trimViewModel.getTrimEnd().observe(getViewLifecycleOwner(), trimEndMs -> {
            TimeFormatter.setElapsedDescriptionFormatted(timeBuilder, afterTextView,
                    Objects.requireNonNull(trimEndMs), afterTimeContentDescription);
            if (!userDragging.get()) {
                final int index = (int) (trimViewModel.msToFraction(trimEndMs)
                        * rangeBar.getTickEnd());
                if (index != rangeBar.getRightIndex()) {
                    applyingRange.set(true);
                    // Moves only the right pin and keeps the left one where it is.
                    rangeBar.setRangePinsByIndices(rangeBar.getLeftIndex(), index);
                    applyingRange.set(false);
                }
            }
        });
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            // The last pin indices seen, moves made in code included, used to decide which pin
            // moved.
            int leftIndex = rangeBar.getLeftIndex();
            int rightIndex = rangeBar.getRightIndex();

            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String ignored,
                          String ignored2) {
                if (applyingRange.get()) {
                    // Indices are recorded even for moves made in code, so the next drag is
                    // compared with where the pins really are.
                    leftIndex = leftPinIndex;
                    rightIndex = rightPinIndex;
                    return; // We're telling the range bar to update so ignore the event.
                }
                userDragging.set(true);
                final float left = getLeftFraction();
                final float right = getRightFraction();
                // If both pins changed in one event, only the start is sought to.
                if (leftPinIndex != leftIndex || rightPinIndex != rightIndex) {
                    // Converts both pins to milliseconds in one step, which also re-checks
                    // validity.
                    trimViewModel.setFractions(left, right);

                    if (leftPinIndex != leftIndex) {
                        // Seeks to the end that moved, so playback starts at the edge being
                        // adjusted.
                        playerViewModel.seekTo(Objects
                                .requireNonNull(trimViewModel.getTrimStart().getValue()));
                    } else if (rightPinIndex != rightIndex) {
                        playerViewModel
                                .seekTo(Objects.requireNonNull(trimViewModel.getTrimEnd().getValue()));
                    }
                    leftIndex = leftPinIndex;
                    rightIndex = rightPinIndex;
                }
                userDragging.set(false);
            }
        });
        // The start can be typed from 0 up to the current end. The dialog opens only while the
        // fragment is started.
        beforeTextView.setOnClickListener(ignored -> {
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                TimeEntryDialogFragment.showForResult(
                        getParentFragmentManager(), this,
                        REQUEST_TRIM_TIME_BEFORE_PICKER,
                        getString(R.string.trimBefore),
                        Objects.requireNonNull(trimViewModel.getTrimStart().getValue()),
                        0, Objects.requireNonNull(trimViewModel.getTrimEnd().getValue()));
            }
        });
        // The end can be typed from the current start up to the player's duration.
        afterTextView.setOnClickListener(ignored -> {
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                TimeEntryDialogFragment.showForResult(
                        getParentFragmentManager(), this,
                        REQUEST_TRIM_TIME_AFTER_PICKER,
                        getString(R.string.trimAfter),
                        Objects.requireNonNull(trimViewModel.getTrimEnd().getValue()),
                        Objects.requireNonNull(trimViewModel.getTrimStart().getValue()),
                        Objects.requireNonNull(playerViewModel.getDurationMs().getValue()));
            }
        });
    }

    @Override
    public void pickOutputLocation() {
        // Opens a single save dialog using the media's MIME type and the trim output name. The
        // chosen location returns under REQUEST_TRIM_DOC.
        startActivityForResult(FilePicker.createSaveIntent(trimViewModel.getMimeType(),
                trimViewModel.getOutputName()), REQUEST_TRIM_DOC);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == REQUEST_TRIM_DOC) {
            final FragmentActivity activity = getActivity();
            FilePicker.handleSaveResult(Objects.requireNonNull(activity),
                    resultCode, resultData, new FilePicker.FilePickerCallback() {
                        @Override
                        public void onFileSelected(Uri saveUri) {
                            // Passes the chosen location, the suggested name and the current range
                            // in milliseconds to the host, which is cast to TrimCallback.
                            final String destFilename = trimViewModel.getOutputName();
                            final long trimStartMs = Objects
                                    .requireNonNull(trimViewModel.getTrimStart().getValue());
                            final long trimEndMs = Objects
                                    .requireNonNull(trimViewModel.getTrimEnd().getValue());
                            ((TrimCallback) activity).onTrim(
                                    saveUri, destFilename, trimStartMs, trimEndMs);
                        }
                    });
        } else if (requestCode == REQUEST_TRIM_TIME_BEFORE_PICKER) {
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                // A missing extra reads as -1 and is skipped. Any other value is clamped between 0
                // and the current end before the player seeks to it.
                final long ms = resultData.getLongExtra(INTENT_EXTRA_MS, -1);
                if (ms >= 0) {
                    trimViewModel.setTrimStart(ms);
                    playerViewModel
                            .seekTo(Objects.requireNonNull(trimViewModel.getTrimStart().getValue()));
                }
            }
        } else if (requestCode == REQUEST_TRIM_TIME_AFTER_PICKER) {
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                // Clamped between the current start and the duration, then the player seeks to the
                // new end.
                final long ms = resultData.getLongExtra(INTENT_EXTRA_MS, -1);
                if (ms >= 0) {
                    trimViewModel.setTrimEnd(ms);
                    playerViewModel.seekTo(Objects.requireNonNull(trimViewModel.getTrimEnd().getValue()));
                }
            }
        }
    }

    @Override
    public boolean isReadyForAction() {
        // Returns false until onActivityCreated has created the view model.
        return trimViewModel != null
                && Objects.requireNonNull(trimViewModel.getCanTrim().getValue());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trim_action,
                container, false);
    }

    /**
     * Implemented by the host activity to run the trim into one output location.
     */
    public interface TrimCallback {
        void onTrim(Uri saveUri, String destFilename,
                    long trimStartMs, long trimEndMs);
    }
}
