/*
 * Volume panel. The seek bar's progress in percent is the level, the arrows step it, and a label
 * mirrors it. Every change notifies the PlayerHost, which enables save only while the level
 * differs from 100. Save opens a document picker. The picker's result, the view model's title and
 * the bar's level then go to the activity's VolumeAdjustListener.
 */
package com.brinevan.easymediaconverter.player.volume;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.media.util.FilePicker;

import com.brinevan.easymediaconverter.R;
import com.brinevan.easymediaconverter.player.ActionHost;
import com.brinevan.easymediaconverter.player.PlayerHost;
import com.brinevan.easymediaconverter.player.PlayerViewModel;

import java.util.Locale;
import java.util.Objects;

/**
 * Lets the user pick a volume level from 0% to 200% on a seek bar whose position, in percent, is
 * the only record of the level.
 */
public class AdjustVolumeFragment extends Fragment implements ActionHost {
    /**
     * Fragment-scoped and seeded with the player's file. It supplies the MIME type and the title
     * for the save picker and the output name.
     */
    private ActionViewModel viewModel;
    private SeekBar seekBar;
    private TextView levelText;

    public static AdjustVolumeFragment newInstance() {
        return new AdjustVolumeFragment();
    }

    /**
     * 1 is the unchanged volume.
     */
    private float getLevel() {
        // For example, progress 150 gives 1.5f and progress 0 gives 0f.
        return seekBar.getProgress() / 100f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(ActionViewModel.class);

        final PlayerViewModel playerViewModel = new ViewModelProvider(requireActivity()).get(PlayerViewModel.class);
        viewModel.setItem(playerViewModel.getMediaFile());

        final View root = requireView();
        levelText = root.findViewById(R.id.volume_level_textview);
        seekBar = root.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label is updated before the host reads readiness from the bar.
                updateLevelText();
                // When the fragment has no activity, only the label is updated.
                if (getActivity() != null) {
                    ((PlayerHost) getActivity()).onActionStateChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        final ImageView leftAdjustArrow = root.findViewById(R.id.left_adjust_arrow);
        final ImageView rightAdjustArrow = root.findViewById(R.id.right_adjust_arrow);
        // Each arrow steps 5% and SeekBar keeps the result within 0 and its max.
        leftAdjustArrow.setOnClickListener(v -> seekBar.setProgress(seekBar.getProgress() - 5));
        rightAdjustArrow.setOnClickListener(v -> seekBar.setProgress(seekBar.getProgress() + 5));

        // The first label and readiness come from the bar's starting progress.
        updateLevelText();
        ((PlayerHost) requireActivity()).onActionStateChanged();
    }

    private void updateLevelText() {
        levelText.setText(String.format(Locale.getDefault(), "%d%%", seekBar.getProgress()));
    }

    @Override
    public boolean isReadyForAction() {
        // Not ready before the bar is found, or at 100, which leaves the volume unchanged.
        return seekBar != null && seekBar.getProgress() != 100;
    }

    @Override
    public void pickOutputLocation() {
        // Request code 1 is the one matched in onActivityResult.
        startActivityForResult(FilePicker.createSaveIntent(viewModel.getMimeType(), viewModel.getTitle()), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The level is read from the bar when the location comes back.
        if (requestCode == 1) {
            // Throws when the fragment has no activity as the result arrives.
            final FragmentActivity activity = Objects.requireNonNull(getActivity());
            // The callback passes the output it is given, the view model's title as the name, and
            // the bar's current level.
            FilePicker.handleSaveResult(activity, resultCode, data, output ->
                    ((VolumeAdjustListener) activity).adjustVolume(output, viewModel.getTitle(), getLevel()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_adjust_volume_action, container, false);
    }

    /**
     * Receives the save location, the output name and the level, 1 being unchanged.
     */
    public interface VolumeAdjustListener {
        /**
         * The host activity must implement this, because onActivityResult casts the activity to
         * it.
         */
        void adjustVolume(Uri output, String outputName, float level);
    }
}
