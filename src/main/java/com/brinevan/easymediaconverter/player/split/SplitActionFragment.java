/*
 * Drives the split screen: a seek bar and a time label choose one position in the media, and a
 * save flow collects two output documents before passing them to the host activity. SplitViewModel
 * holds the position, its validity and the created documents. The fragment copies that LiveData
 * into the views and sends seek-bar moves and typed times back, seeking the shared
 * PlayerViewModel's player after each one. Saving takes two save-picker rounds through
 * onActivityResult, one per output. The host activity is cast to PlayerHost and SplitCallback, so
 * it has to implement both.
 */
package com.brinevan.easymediaconverter.player.split;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import app.media.common.dialog.TimeEntryDialogFragment;
import app.media.util.FilePicker;
import app.media.util.TimeFormatter;

import com.brinevan.easymediaconverter.R;
import com.brinevan.easymediaconverter.player.ActionHost;
import com.brinevan.easymediaconverter.player.PlayerHost;
import com.brinevan.easymediaconverter.player.PlayerViewModel;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host calls isReadyForAction to decide whether its action is enabled, and calls
 * pickOutputLocation to start saving.
 */
public class SplitActionFragment extends Fragment implements ActionHost {
    /**
     * Request codes that tell the save picker's result apart from the time dialog's result in
     * onActivityResult.
     */
    private static final int REQUEST_SPLIT_DOC = 1;
    private static final int REQUEST_SPLIT_TIME_PICKER = 2;
    /**
     * Extra that carries the picked time, in milliseconds, in the time dialog's result.
     */
    private static final String INTENT_EXTRA_MS = "INTENT_EXTRA_MS";
    private SplitViewModel splitViewModel;
    private PlayerViewModel playerViewModel;
    private SeekBar seekBar;
    private TextView splitPointTextView;
    private final StringBuilder timeBuilder = new StringBuilder();

    public static SplitActionFragment newInstance() {
        return new SplitActionFragment();
    }

    /**
     * The chosen location arrives in onActivityResult under REQUEST_SPLIT_DOC.
     */
    private void startSaveDocument(String suggestedName) {
        startActivityForResult(FilePicker.createSaveIntent(splitViewModel.getMimeType(), suggestedName),
                REQUEST_SPLIT_DOC);
    }

    private void updateTimeLabel() {
        // The value is never null, because the view model seeds the position with 1 ms.
        long ms = Objects.requireNonNull(splitViewModel.getSplitPosition().getValue());
        TimeFormatter.setElapsedDescription(timeBuilder, splitPointTextView, ms);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The split view model is scoped to this fragment, while PlayerViewModel is taken from the
        // activity so it is the one the player uses.
        splitViewModel = new ViewModelProvider(this).get(SplitViewModel.class);
        playerViewModel = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(PlayerViewModel.class);

        splitViewModel.setMedia(playerViewModel.getMediaFile());

        final View view = Objects.requireNonNull(getView());

        splitPointTextView = view.findViewById(R.id.split_point_textview);
        seekBar = view.findViewById(R.id.seekbar);
        final TextView tooShort = view.findViewById(R.id.split_too_short_warning);

        // The view model centres the split point only on the first real duration it receives.
        playerViewModel.getDurationMs().observe(getViewLifecycleOwner(), duration ->
                splitViewModel.setDuration(Objects.requireNonNull(duration)));
        // Re-checks the host's actions whenever splitting becomes possible or impossible. getActivity() can
        // be null once the fragment is detached.
        splitViewModel.getCanSplit().observe(getViewLifecycleOwner(), ignored -> {
            if (getActivity() != null) {
                ((PlayerHost) getActivity()).onActionStateChanged();
            }
        });
        // settingProgress marks a seek-bar change made by the observer below, so onProgressChanged
        // ignores it. tracking is true while the user drags, so the observer then leaves the thumb
        // alone.
        final AtomicBoolean settingProgress = new AtomicBoolean(false);
        final AtomicBoolean tracking = new AtomicBoolean(false);
        splitViewModel.getSplitPosition().observe(getViewLifecycleOwner(), ms -> {
            updateTimeLabel();
            if (!tracking.get()) {
                // Truncates to a progress step: with a max of 1000 and a duration of 10000 ms,
                // 2509 ms gives 250.
                final int progress = (int) (splitViewModel.msToFraction(Objects.requireNonNull(ms)) * seekBar.getMax());
                if (progress != seekBar.getProgress()) {
                    settingProgress.set(true);
                    seekBar.setProgress(progress);
                    settingProgress.set(false);
                }
            }
        });
        // INVISIBLE keeps the warning's space in the layout while it is hidden.
        splitViewModel.getTooShort().observe(getViewLifecycleOwner(), isTooShort -> tooShort.setVisibility(Objects
                .requireNonNull(isTooShort) ? View.VISIBLE : View.INVISIBLE));


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (settingProgress.get()) {
                    return;
                }
                // Reads the bar's current progress rather than the argument: progress 250 of 1000
                // gives 0.25, which a 10000 ms duration turns into 2500 ms.
                final float positionFraction = 1f * seekBar.getProgress() /
                        seekBar.getMax();
                splitViewModel.setPositionFraction(positionFraction);
                // Seeks the player to the view model's stored value after the fraction has been
                // converted.
                playerViewModel.seekTo(Objects.requireNonNull(splitViewModel.getSplitPosition().getValue()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking.set(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking.set(false);
            }
        });
        // The dialog is bounded from 0 to the player's duration and is opened only while the
        // fragment is started. Its result returns under REQUEST_SPLIT_TIME_PICKER.
        splitPointTextView.setOnClickListener(ignored -> {
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                TimeEntryDialogFragment.showForResult(
                        getParentFragmentManager(), this,
                        REQUEST_SPLIT_TIME_PICKER,
                        getString(R.string.select_split_position),
                        Objects.requireNonNull(splitViewModel.getSplitPosition().getValue()),
                        0, Objects.requireNonNull(playerViewModel.getDurationMs().getValue()));
            }
        });
        updateTimeLabel();

        ((PlayerHost) getActivity()).onActionStateChanged();
    }

    @Override
    public void pickOutputLocation() {
        // Empties the list of created documents, so the first pick lands at index 0 and the second
        // at index 1.
        splitViewModel.startNewSave();
        startSaveDocument(splitViewModel.getFirstOutputName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_SPLIT_DOC) {
            final FragmentActivity activity = getActivity();
            FilePicker.handleSaveResult(Objects.requireNonNull(activity),
                    resultCode, intent, new FilePicker.FilePickerCallback() {
                        @Override
                        public void onFileSelected(Uri saveUri) {
                            // Each chosen location is recorded, so a later cancel or the clearing
                            // of the view model can delete it.
                            splitViewModel.addCreatedUri(saveUri);

                            // After the first pick a second dialog opens for the other part; after
                            // the second pick both documents go to the host.
                            if (splitViewModel.needsSecondOutput()) {
                                startSaveDocument(splitViewModel.getSecondOutputName());
                            } else {
                                // Stops the view model from deleting the documents once they have
                                // been handed to the host.
                                splitViewModel.disableCleanup();
                                long splitMs = Objects.requireNonNull(splitViewModel
                                        .getSplitPosition().getValue());
                                ((SplitCallback) activity).onSplit(
                                        splitViewModel.getCreatedUri(0),
                                        splitViewModel.getFirstOutputName(),
                                        splitViewModel.getCreatedUri(1),
                                        splitViewModel.getSecondOutputName(), splitMs);
                            }
                        }

                        @Override
                        public void onCancelled() {
                            // Cancelling either dialog deletes the documents created so far.
                            splitViewModel.cleanUp();
                        }
                    });
        } else if (requestCode == REQUEST_SPLIT_TIME_PICKER) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                // A missing extra reads as -1 and is skipped. Any other value is clamped by the
                // view model to the range 0 through the duration.
                final long ms = intent.getLongExtra(INTENT_EXTRA_MS, -1);
                if (ms >= 0) {
                    splitViewModel.setSplitPositionMs(ms);
                    playerViewModel.seekTo(
                            Objects.requireNonNull(splitViewModel.getSplitPosition().getValue()));
                }
            }
        }
    }

    @Override
    public boolean isReadyForAction() {
        // Reports the view model's latest validity, which starts as false.
        return Objects.requireNonNull(splitViewModel.getCanSplit().getValue());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_split_action,
                container, false);
    }

    /**
     * Implemented by the host activity. It receives both output locations, their suggested names
     * and the split point in milliseconds.
     */
    public interface SplitCallback {
        void onSplit(Uri saveUri1,
                     String destFilename1,
                     Uri saveUri2,
                     String destFilename2,
                     long position);
    }
}
