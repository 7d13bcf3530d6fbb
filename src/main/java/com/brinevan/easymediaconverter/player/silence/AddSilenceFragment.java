/*
 * Lets the user choose where to insert silence and how long it lasts, then asks for a save
 * location and hands both times to the hosting activity. The insertion point and the duration live
 * in an activity-scoped view model. The player view model supplies the media file and its
 * duration. The seek bar and a tappable time label both edit the insertion point, and each edit
 * also seeks the player there. The duration is edited only through a time-entry dialog. Dialog and
 * picker results come back through onActivityResult, keyed by request codes 1 to 3.
 */
package com.brinevan.easymediaconverter.player.silence;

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
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.media.common.dialog.TimeEntryDialogFragment;
import app.media.util.FilePicker;
import app.media.util.TimeFormatter;

import com.brinevan.easymediaconverter.R;
import com.brinevan.easymediaconverter.player.ActionHost;
import com.brinevan.easymediaconverter.player.PlayerViewModel;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class AddSilenceFragment extends Fragment implements ActionHost {
    /**
     * One buffer is reused to format both time labels; each formatting call runs from a LiveData
     * observer or a callback that reads the view model.
     */
    private final StringBuilder timeBuilder = new StringBuilder();
    private TextView insertionPointText;
    private SeekBar seekBar;
    private TextView durationText;
    private AddSilenceViewModel viewModel;
    private PlayerViewModel playerViewModel;

    public static AddSilenceFragment newInstance() {
        return new AddSilenceFragment();
    }

    private void updateInsertionPointText() {
        // The view model seeds the insertion point with 0 in its constructor, so this value is
        // present from the start.
        final long insertionPoint = Objects.requireNonNull(viewModel.getInsertionPoint().getValue());
        TimeFormatter.setElapsedDescription(timeBuilder, insertionPointText, insertionPoint);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity rather than this fragment, so the chosen insertion point and
        // duration outlive the fragment's view.
        viewModel = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(AddSilenceViewModel.class);
        playerViewModel = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(PlayerViewModel.class);
        // Must happen before pickOutputLocation, because the output name and MIME type are read
        // from this media file.
        viewModel.setMediaInfo(playerViewModel.getMediaFile());

        final View root = Objects.requireNonNull(getView());
        insertionPointText = root.findViewById(R.id.silence_insertion_point_textview);
        seekBar = root.findViewById(R.id.seekbar);
        durationText = root.findViewById(R.id.silence_time_duration_textview);

        // Until the first duration arrives, the view model bounds everything by 1 ms, so seek bar
        // positions map only to 0 or 1 ms.
        playerViewModel.getDurationMs().observe(getViewLifecycleOwner(), new Observer<Long>() {
            @Override
            public void onChanged(Long durationMs) {
                viewModel.setMaxDuration(Objects.requireNonNull(durationMs));
            }
        });

        // Set while the seek bar is moved from the view model, so the change isn't fed back.
        final AtomicBoolean isUpdatingProgress = new AtomicBoolean(false);
        // Set while the user drags the seek bar.
        final AtomicBoolean isTracking = new AtomicBoolean(false);
        // Keeps the label and the seek bar in step with the insertion point, whether it came from
        // a drag or from the time dialog.
        viewModel.getInsertionPoint().observe(getViewLifecycleOwner(), new Observer<Long>() {
            @Override
            public void onChanged(Long insertionPoint) {
                updateInsertionPointText();

                // While the user drags, the thumb is left alone so it follows the finger rather
                // than the value derived from it.
                if (!isTracking.get()) {
                    // Example: 30000 ms in a 120000 ms file gives a fraction of 0.25, which is
                    // progress 250 on a seek bar whose max is 1000.
                    final int newProgress = (int)
                            (viewModel.millisToFraction(Objects.requireNonNull(insertionPoint)) * seekBar.getMax());
                    if (newProgress != seekBar.getProgress()) {
                        // The flag makes onProgressChanged ignore this change made in code.
                        // Without it, the insertion point would be recomputed from the rounded
                        // progress and the player would seek a second time.
                        isUpdatingProgress.set(true);
                        seekBar.setProgress(newProgress);
                        isUpdatingProgress.set(false);
                    }
                }
            }
        });
        viewModel.getSilenceDuration().observe(getViewLifecycleOwner(), new Observer<Long>() {
            @Override
            public void onChanged(Long silenceDuration) {
                TimeFormatter.setElapsedDescription(timeBuilder, durationText, Objects.requireNonNull(silenceDuration));
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isUpdatingProgress.get()) {
                    return;
                }

                // Example: progress 250 of 1000 gives 0.25, which is 30000 ms in a 120000 ms file.
                final float value =
                        (float) seekBar.getProgress() / seekBar.getMax();
                viewModel.setInsertionFraction(value);
                // Reads back the value just stored, so the player seeks to exactly the millisecond
                // the view model holds.
                playerViewModel.seekTo(Objects.requireNonNull(viewModel.getInsertionPoint().getValue()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTracking.set(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isTracking.set(false);
            }
        });

        insertionPointText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens only while the fragment is at least started, so no dialog is
                // shown once it has stopped.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    // Request code 2 returns an insertion point bounded from 0 to the player's
                    // duration. If the player has not yet reported a duration, requireNonNull
                    // throws.
                    TimeEntryDialogFragment.showForResult(getParentFragmentManager(), AddSilenceFragment.this,
                            2,
                            getString(R.string.select_time_to_insert_silence),
                            Objects.requireNonNull(viewModel.getInsertionPoint().getValue()),
                            0,
                            Objects.requireNonNull(playerViewModel.getDurationMs().getValue()));
                }
            }
        });

        durationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    // Request code 3 returns a duration bounded by the view model's limits of 1
                    // second to 1 hour.
                    TimeEntryDialogFragment.showForResult(getParentFragmentManager(), AddSilenceFragment.this,
                            3,
                            getString(R.string.silence_duration),
                            Objects.requireNonNull(viewModel.getSilenceDuration().getValue()),
                            viewModel.getMinSilenceDuration(), viewModel.getMaxSilenceDuration());
                }
            }
        });
    }

    @Override
    public boolean isReadyForAction() {
        // Always ready, because both defaults (0 ms and one minute) are valid choices.
        return true;
    }

    @Override
    public void pickOutputLocation() {
        // Request code 1 is handled as the save location in onActivityResult.
        startActivityForResult(
                FilePicker.createSaveIntent(viewModel.getMimeType(), viewModel.getOutputName()),
                1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            final FragmentActivity activity = getActivity();
            // The activity is cast to SilenceInsertListener on selection, so a host that doesn't
            // implement it throws ClassCastException.
            FilePicker.handleSaveResult(Objects.requireNonNull(activity), resultCode, data,
                    new FilePicker.FilePickerCallback() {
                        @Override
                        public void onFileSelected(Uri output) {
                            // The values are read at save time, so they reflect the latest
                            // choices.
                            final String outputName = viewModel.getOutputName();
                            final long insertionPoint = Objects.requireNonNull(viewModel.getInsertionPoint().getValue());
                            final long silenceDuration =
                                    Objects.requireNonNull(viewModel.getSilenceDuration().getValue());
                            ((SilenceInsertListener) activity)
                                    .insertSilence(output, outputName, insertionPoint, silenceDuration);
                        }
                    }
            );
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The default of -1 stands for a missing extra, so a negative result is ignored.
                final long result = data.getLongExtra("INTENT_EXTRA_MS", -1);
                if (result >= 0) {
                    // Unlike the seek bar path, this setter clamps the value to 0 through the
                    // media duration, and the player then seeks to the clamped value.
                    viewModel.setInsertionPoint(result);
                    playerViewModel.seekTo(Objects.requireNonNull(viewModel.getInsertionPoint().getValue()));
                }
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                final long result = data.getLongExtra("INTENT_EXTRA_MS", -1);
                // Zero and missing values are ignored, while positive values are clamped to 1
                // second through 1 hour in the view model.
                if (result > 0) {
                    viewModel.setSilenceDuration(result);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The views are looked up in onActivityCreated, which runs after the view is inflated
        // here.
        return inflater.inflate(R.layout.fragment_add_silence_action, container, false);
    }

    /**
     * Implemented by the host activity. It receives the chosen Uri, the suggested file name, and
     * both times in milliseconds.
     */
    public interface SilenceInsertListener {
        void insertSilence(Uri output, String outputName,
                           long insertionPoint, long silenceDuration);
    }
}
