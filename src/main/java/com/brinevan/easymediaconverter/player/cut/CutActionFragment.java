/*
 * Lets the user choose a span of the loaded media to cut, using a two-pin range bar and two
 * tappable time labels, then passes the span and an output document to the host activity. The
 * media file and duration come from the activity-scoped PlayerViewModel, and the span lives in
 * this fragment's CutViewModel, which clamps times and decides whether a cut is allowed. Dragging
 * a pin writes fractions into the view model and seeks the player, while time changes in the view
 * model move the pins; two flags stop these two directions from feeding each other in a loop.
 * Saving takes two steps: the host calls pickOutputLocation, then onActivityResult hands the
 * chosen URI to the activity as a CutListener.
 */
package com.brinevan.easymediaconverter.player.cut;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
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

public class CutActionFragment extends Fragment implements ActionHost {

    /**
     * Request codes tell apart the save-document picker and the two time-entry dialogs when
     * results arrive in onActivityResult.
     */
    private static final int REQUEST_CREATE_DOC = 1;
    private static final int REQUEST_EDIT_START = 2;
    private static final int REQUEST_EDIT_END = 3;
    private CutViewModel cutViewModel;
    private PlayerViewModel sharedViewModel;
    /**
     * Kept as a field because the fraction helpers and the change listener read its pins after
     * onActivityCreated returns.
     */
    private RangeBar rangeBar;

    public static CutActionFragment newInstance() {
        return new CutActionFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cut_action, container, false);
    }

    /**
     * Converts the left pin's tick index into a position along the bar by dividing it by the last
     * tick, so the view model can scale it by the duration.
     */
    private float getStartFraction() {
        return rangeBar.getLeftIndex() / rangeBar.getTickEnd();
    }

    private float getEndFraction() {
        return rangeBar.getRightIndex() / rangeBar.getTickEnd();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cut view model is scoped to this fragment, while the player view model is scoped to
        // the activity so that its media file, duration and seeking are shared with the player.
        cutViewModel = new ViewModelProvider(this).get(CutViewModel.class);
        sharedViewModel = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(PlayerViewModel.class);
        cutViewModel.setMediaInfo(sharedViewModel.getMediaFile());

        final View root = Objects.requireNonNull(getView());
        final TextView startTextView = root.findViewById(R.id.cut_start_textview);
        final TextView endTextView = root.findViewById(R.id.cut_end_textview);
        final String startTimePrefix = getString(R.string.cutStartingAtContentDescription);
        final String endTimePrefix = getString(R.string.cutEndingAtContentDescription);
        rangeBar = root.findViewById(R.id.range_seekbar);
        final TextView tooShortRecordingWarning = root.findViewById(R.id.recording_too_short_warning);

        // Both pins start on the middle tick, so the first range is empty; start equals end, and
        // updateValidity leaves canCut false until the user widens it.
        rangeBar.setRangePinsByIndices((int) (rangeBar.getTickEnd() / 2), (int) (rangeBar.getTickEnd() / 2));

        // setDuration must run before setRange, because setRange turns the current pin fractions
        // into milliseconds by multiplying by the stored duration.
        sharedViewModel.getDurationMs().observe(getViewLifecycleOwner(), duration -> {
            cutViewModel.setDuration(Objects.requireNonNull(duration));
            cutViewModel.setRange(getStartFraction(), getEndFraction());
        });

        // The host is only told that something changed; it is expected to ask isReadyForAction
        // again, which reads the new canCut value.
        cutViewModel.getCanCut().observe(getViewLifecycleOwner(), canCut -> {
            if (getActivity() != null) {
                ((PlayerHost) getActivity()).onActionStateChanged();
            }
        });

        cutViewModel.getTooShort().observe(getViewLifecycleOwner(), tooShortRecording ->
                tooShortRecordingWarning.setVisibility(Objects.requireNonNull(tooShortRecording) ? View.VISIBLE : View.INVISIBLE));

        // Keep programmatic range bar updates and user drags from feeding back into each other.
        final AtomicBoolean ignoreSeekBarChanges = new AtomicBoolean(false);
        // Set while the bar listener runs, because setRange publishes new times and setValue
        // notifies active observers at once; without this flag those observers would move the pins
        // the user is dragging.
        final AtomicBoolean userSeeking = new AtomicBoolean(false);
        // One buffer is shared by both time labels, and the formatter is given it on each update.
        final StringBuilder stringBuilder = new StringBuilder();

        cutViewModel.getStartTime().observe(getViewLifecycleOwner(), new Observer<Long>() {
            @Override
            public void onChanged(Long startTime) {
                TimeFormatter.setElapsedDescriptionFormatted(stringBuilder, startTextView, Objects.requireNonNull(startTime),
                        startTimePrefix);

                // Turns the time back into a tick index by truncating; for example 2500 ms of
                // 10000 ms on a bar whose last tick is 100 gives 0.25 × 100 = index 25.
                if (!userSeeking.get()) {
                    final int newLeft = (int) (cutViewModel.timeToFraction(startTime) * rangeBar.getTickEnd());
                    if (newLeft != rangeBar.getLeftIndex()) {
                        // The flag is raised only around the programmatic move, so the listener
                        // records the new pins without calling setRange or seeking.
                        ignoreSeekBarChanges.set(true);
                        rangeBar.setRangePinsByIndices(newLeft, rangeBar.getRightIndex());
                        ignoreSeekBarChanges.set(false);
                    }
                }
            }
        });

        cutViewModel.getEndTime().observe(getViewLifecycleOwner(), endTime -> {
            TimeFormatter.setElapsedDescriptionFormatted(stringBuilder, endTextView, Objects.requireNonNull(endTime),
                    endTimePrefix);

            if (!userSeeking.get()) {
                // Works like the start observer but moves only the right pin and keeps the left
                // one where it is.
                final int newRight = (int) (cutViewModel.timeToFraction(endTime) * rangeBar.getTickEnd());
                if (newRight != rangeBar.getRightIndex()) {
                    ignoreSeekBarChanges.set(true);
                    rangeBar.setRangePinsByIndices(rangeBar.getLeftIndex(), newRight);
                    ignoreSeekBarChanges.set(false);
                }
            }
        });

        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            // The pins as last seen, moves made in code included, so each drag seeks to the pin
            // that it moves.
            int lastLeftIndex = rangeBar.getLeftIndex(), lastRightIndex = rangeBar.getRightIndex();

            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftIndex, int rightIndex,
                          String leftValue, String rightValue) {
                // Moves made in code are recorded as the last-seen pins, so a later drag compares
                // against where the pins really are.
                if (ignoreSeekBarChanges.get()) {
                    lastLeftIndex = leftIndex;
                    lastRightIndex = rightIndex;
                    return;
                }

                userSeeking.set(true);

                final float startFraction = getStartFraction();
                final float endFraction = getEndFraction();

                // The listener can fire even when neither index changed; in that case it neither
                // updates the range nor seeks.
                if (leftIndex != lastLeftIndex || rightIndex != lastRightIndex) {
                    cutViewModel.setRange(startFraction, endFraction);

                    // The player seeks to whichever pin moved. When both changed at once, the
                    // start takes precedence.
                    if (leftIndex != lastLeftIndex) {
                        // The start time read here has just been recomputed by setRange from the
                        // new pin position.
                        sharedViewModel.seekTo(Objects.requireNonNull(cutViewModel.getStartTime().getValue()));
                    } else if (rightIndex != lastRightIndex) {
                        sharedViewModel.seekTo(Objects.requireNonNull(cutViewModel.getEndTime().getValue()));
                    }
                    lastLeftIndex = leftIndex;
                    lastRightIndex = rightIndex;
                }
                userSeeking.set(false);
            }
        });

        startTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is only shown when the state from getLifecycle().getCurrentState() is at least STARTED.
                // Committing a dialog fragment after state is saved can throw.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    final FragmentManager fragmentManager = getParentFragmentManager();
                    final long startTime = Objects.requireNonNull(cutViewModel.getStartTime().getValue());
                    final long endTime = Objects.requireNonNull(cutViewModel.getEndTime().getValue());
                    TimeEntryDialogFragment.showForResult(fragmentManager,
                            CutActionFragment.this,
                            REQUEST_EDIT_START,
                            getString(R.string.cutStart),
                            startTime,
                            0,
                            endTime);
                }
            }
        });

        // The end dialog is limited to the span from the current start to the full duration;
        // requireNonNull throws if the shared duration has not been published yet.
        endTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    final FragmentManager fragmentManager = getParentFragmentManager();
                    final long endTime = Objects.requireNonNull(cutViewModel.getEndTime().getValue());
                    final long startTime = Objects.requireNonNull(cutViewModel.getStartTime().getValue());
                    final long duration = Objects.requireNonNull(sharedViewModel.getDurationMs().getValue());
                    TimeEntryDialogFragment.showForResult(fragmentManager,
                            CutActionFragment.this,
                            REQUEST_EDIT_END,
                            getString(R.string.cutEnd),
                            endTime,
                            startTime,
                            duration);
                }
            }
        });
    }

    @Override
    public void pickOutputLocation() {
        // The suggested name and MIME type come from the source media file, so the save picker
        // proposes a file of the same type with the cut suffix added.
        final Intent createIntent = FilePicker.createSaveIntent(cutViewModel.getMimeType(),
                cutViewModel.buildOutputName());
        startActivityForResult(createIntent, REQUEST_CREATE_DOC);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == REQUEST_CREATE_DOC) {
            final FragmentActivity activity = getActivity();
            // The output name is built again when the callback runs, from the same media file used
            // to build the suggestion.
            FilePicker.handleSaveResult(Objects.requireNonNull(activity), resultCode, resultData, new FilePicker.FilePickerCallback() {
                @Override
                public void onFileSelected(Uri uri) {
                    // The activity returned by getActivity() must implement CutListener, or the cast throws.
                    final String fileName = cutViewModel.buildOutputName();
                    final long startTime = Objects.requireNonNull(cutViewModel.getStartTime().getValue());
                    final long endTime = Objects.requireNonNull(cutViewModel.getEndTime().getValue());
                    final long duration = Objects.requireNonNull(sharedViewModel.getDurationMs().getValue());
                    ((CutListener) activity).onCut(uri, fileName, startTime, endTime, duration);
                }
            });
        } else if (requestCode == REQUEST_EDIT_START) {
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                // A missing extra comes back as the default of -1, and any negative value ends the
                // handler without changing anything.
                final long timeMs = resultData.getLongExtra("INTENT_EXTRA_MS", -1);
                if (timeMs < 0) {
                    return;
                }
                cutViewModel.setStartTimeFromUser(timeMs);
                // The player seeks to the stored value after clamping, not to the raw input; with
                // a duration of 10000 and an end of 6000, an entry of 8000 becomes a start of
                // 6000, and the player seeks there.
                sharedViewModel.seekTo(Objects.requireNonNull(cutViewModel.getStartTime().getValue()));
            }
        } else if (requestCode == REQUEST_EDIT_END) {
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                final long timeMs = resultData.getLongExtra("INTENT_EXTRA_MS", -1);
                if (timeMs < 0) {
                    return;
                }
                cutViewModel.setEndTimeFromUser(timeMs);
                // As with the start, setEndTimeFromUser clamps the entry to lie between the start
                // and the duration before the player seeks to the stored value.
                sharedViewModel.seekTo(Objects.requireNonNull(cutViewModel.getEndTime().getValue()));
            }
        }
    }

    @Override
    public boolean isReadyForAction() {
        // Returns false before onActivityCreated has created the view model. canCut is never null because the
        // constructor seeds it.
        return cutViewModel != null && Objects.requireNonNull(cutViewModel.getCanCut().getValue());
    }

    /**
     * Must be implemented by the host activity, which receives the output document, its suggested
     * name and the span in milliseconds together with the total duration.
     */
    public interface CutListener {
        void onCut(Uri outputDocUri, String newFileName, long startTime, long endTime, long duration);
    }
}
