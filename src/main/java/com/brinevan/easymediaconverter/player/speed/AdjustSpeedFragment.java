/*
 * Lets the user choose a speed from 0.5x to 2x on a logarithmic seek bar, with arrow buttons that
 * step by 0.05x. It then asks for a save location and passes the speed to the activity's
 * applySpeed. The speed is never stored; it is recomputed from the seek bar's progress whenever it
 * is needed. Each progress change refreshes the label and calls the host's onActionStateChanged.
 * isReadyForAction reports false when the speed is within 0.01 of 1x.
 */
package com.brinevan.easymediaconverter.player.speed;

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

public class AdjustSpeedFragment extends Fragment implements ActionHost {
    private AdjustSpeedViewModel viewModel;
    private SeekBar seekBar;
    private TextView speedText;

    public static AdjustSpeedFragment newInstance() {
        return new AdjustSpeedFragment();
    }

    /**
     * Clamping pins speeds outside 0.5 to 2 to the ends of the bar. Example: speed 1.0 gives
     * fraction 0.5, which is progress 50 on a max of 100.
     */
    private int speedToProgress(float speed) {
        final float fraction = speedToFraction(speed);
        return Math.max(0, Math.min((int) (fraction * seekBar.getMax()), seekBar.getMax()));
    }

    private float speedToFraction(float speed) {
        // The mapping is logarithmic:
        // Speed = 0.5  -> Fraction = 0.0.
        // Speed = 1.0  -> Fraction = 0.5.
        // Speed = 2.0  -> Fraction = 1.0.
        return (float) (
                (Math.log(speed) + Math.log(2)) // Add the log of 2 so that a speed of 0.5 maps to 0.0
                        / (Math.log(2) * 2) // Divide so that speeds from 0.5 to 2.0 fall in the range 0.0 to 1.0.
        );
    }

    private float getSpeed() {
        final float value = (float) seekBar.getProgress() / seekBar.getMax();
        return fractionToSpeed(value);
    }

    private float fractionToSpeed(float fraction) {
        // Inverse of speedToFraction: 2 to the power (2f minus 1). Fraction 0 gives 0.5, 0.5 gives
        // 1, and 0.75 gives about 1.41.
        return (float) Math.pow(2, (fraction * 2) - 1);
    }

    private void updateSpeedText() {
        final float speed = getSpeed();
        // Shows two decimals in the default locale, e.g. "1.41x".
        speedText.setText(String.format(Locale.getDefault(), "%1.2fx", speed));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to this fragment, whereas the player view model comes from the activity.
        viewModel = new ViewModelProvider(this).get(AdjustSpeedViewModel.class);

        final PlayerViewModel playerViewModel = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(PlayerViewModel.class);
        viewModel.setMediaInfo(playerViewModel.getMediaFile());

        final View root = Objects.requireNonNull(getView());
        speedText = root.findViewById(R.id.relative_speed_textview);
        seekBar = root.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSpeedText();

                // getActivity is null while detached, so the host is notified only when one is
                // present.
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

        leftAdjustArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps down by 0.05 and then rounds to the 0.05 grid: 1.41 becomes 1.36, times 20
                // is 27.2, which rounds to 27, giving 1.35.
                final float snappedSpeed = Math.round((getSpeed() - 0.05f) * 20f) / 20f;
                seekBar.setProgress(speedToProgress(snappedSpeed));
            }
        });
        rightAdjustArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps up the same way: 1.41 becomes 1.46, times 20 is 29.2, which rounds to 29,
                // giving 1.45.
                final float snappedSpeed = Math.round((getSpeed() + 0.05f) * 20f) / 20f;
                seekBar.setProgress(speedToProgress(snappedSpeed));
            }
        });

        // Runs once so the label and the host reflect the starting progress before any change.
        updateSpeedText();
        ((PlayerHost) getActivity()).onActionStateChanged();
    }

    @Override
    public boolean isReadyForAction() {
        // Example: 0.995x is not ready, while 0.99x and 1.01x are.
        return getSpeed() <= 0.99f || getSpeed() >= 1.01f;
    }

    @Override
    public void pickOutputLocation() {
        startActivityForResult(
                FilePicker.createSaveIntent(viewModel.getMimeType(), viewModel.getOutputName()),
                1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            final FragmentActivity activity = getActivity();
            FilePicker.handleSaveResult(Objects.requireNonNull(activity), resultCode, data,
                    new FilePicker.FilePickerCallback() {
                        @Override
                        public void onFileSelected(Uri output) {
                            // The speed is read from the seek bar at the moment the file is
                            // chosen. The activity must implement SpeedAdjustListener, or the cast
                            // throws.
                            final float speed = getSpeed();
                            final String outputName = viewModel.getOutputName();
                            ((SpeedAdjustListener) activity).applySpeed(output, outputName, speed);
                        }
                    }
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_adjust_speed_action, container, false);
    }

    /**
     * Implemented by the host activity, which receives the output Uri, the suggested name and the
     * chosen speed.
     */
    public interface SpeedAdjustListener {
        void applySpeed(Uri output, String outputName, float speed);
    }
}
