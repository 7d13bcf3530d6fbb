/*
 * Panel for the set-as-ringtone action. It seeds a fragment-scoped AudioFormatViewModel with the
 * player's file, shows that view model's output name, and maps the chip selection to phone,
 * notification or alarm output. The panel always reports ready. On save it builds a path in the
 * app's external ringtones folder and hands it straight to the activity's RingtoneListener.
 */
package com.brinevan.easymediaconverter.player.ringtone;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.audio.model.StreamType;

import com.brinevan.easymediaconverter.R;
import com.brinevan.easymediaconverter.player.ActionHost;
import com.brinevan.easymediaconverter.player.PlayerViewModel;
import com.google.android.material.chip.ChipGroup;

import java.io.File;

/**
 * Makes the file the phone, notification or alarm sound. The output goes to the app's ringtones
 * folder, so no document picker is needed.
 */
public class SetAsRingtoneFragment extends Fragment implements ActionHost {
    /**
     * Scoped to this fragment, so a new panel instance gets a new view model.
     */
    private AudioFormatViewModel viewModel;

    public static SetAsRingtoneFragment newInstance() {
        return new SetAsRingtoneFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(AudioFormatViewModel.class);
        // The file comes from the activity-scoped PlayerViewModel shared with the activity.
        viewModel.setMediaFile(new ViewModelProvider(requireActivity()).get(PlayerViewModel.class).getMediaFile());

        final View root = requireView();
        ((TextView) root.findViewById(R.id.output_name_textview)).setText(viewModel.getOutputFileName());
        final ChipGroup typeGroup = root.findViewById(R.id.ringtone_type_chipgroup);
        // Any checked id other than notification or alarm selects phone, including View.NO_ID when
        // the selection is cleared.
        typeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.chip_button_notification) {
                viewModel.setNotificationOutput();
            } else if (checkedId == R.id.chip_button_alarm) {
                viewModel.setAlarmOutput();
            } else {
                viewModel.setPhoneOutput();
            }
        });
    }

    @Override
    public boolean isReadyForAction() {
        // Always true, so save is enabled as soon as this panel is shown.
        return true;
    }

    @Override
    public void pickOutputLocation() {
        // The file lies in the app-specific external ringtones directory, and Uri.fromFile gives a
        // file URI for it.
        final File output = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_RINGTONES),
                viewModel.getOutputFileName());
        ((RingtoneListener) requireActivity()).onSetAsRingtone(Uri.fromFile(output), output.getName(),
                viewModel.getOutputType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_as_ringtone_action, container, false);
    }

    /**
     * The host activity must implement this, because pickOutputLocation casts the activity to it.
     */
    public interface RingtoneListener {
        void onSetAsRingtone(Uri outputFile, String outputName, StreamType streamType);
    }
}
