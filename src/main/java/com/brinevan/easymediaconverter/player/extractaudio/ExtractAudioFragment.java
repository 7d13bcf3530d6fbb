/*
 * Lets the user pick an audio format from a chip group and passes the chosen format and an output
 * document to the host activity. Each chip writes its format into the fragment-scoped
 * ExtractAudioViewModel when checked, and any change in the group's selection tells the host to
 * re-query isReadyForAction. On first creation one chip is pre-checked according to the source's
 * extension. Saving takes two steps: the host calls pickOutputLocation, then onActivityResult
 * hands the chosen URI, name and format to the activity as an ExtractAudioListener.
 */
package com.brinevan.easymediaconverter.player.extractaudio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.audio.model.AudioFormat;
import app.media.util.FilePicker;

import com.brinevan.easymediaconverter.R;
import com.brinevan.easymediaconverter.player.ActionHost;
import com.brinevan.easymediaconverter.player.PlayerHost;
import com.brinevan.easymediaconverter.player.PlayerViewModel;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.Objects;

public class ExtractAudioFragment extends Fragment implements ActionHost {

    private static final int REQUEST_CREATE_DOC = 1;
    private ExtractAudioViewModel viewModel;
    /**
     * Kept as a field so that isReadyForAction can read its visibility and checked chip.
     */
    private ChipGroup audioConversionsGroup;

    public static ExtractAudioFragment newInstance() {
        return new ExtractAudioFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_extract_audio_action, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        viewModel = new ViewModelProvider(this).get(ExtractAudioViewModel.class);
        final PlayerViewModel mediaPlayerViewModel = new ViewModelProvider(
                Objects.requireNonNull(getActivity())).get(PlayerViewModel.class);

        // The media file comes from the activity-scoped player view model and is needed for the
        // output name and the container check.
        viewModel.setMediaInfo(mediaPlayerViewModel.getMediaFile());

        final View view = Objects.requireNonNull(getView());
        audioConversionsGroup = view.findViewById(R.id.audio_conversions_chipgroup);
        final Chip mp3Chip = view.findViewById(R.id.chip_button_mp3);
        final Chip m4aChip = view.findViewById(R.id.chip_button_m4a);
        final Chip aacChip = view.findViewById(R.id.chip_button_aac);
        final Chip oggChip = view.findViewById(R.id.chip_button_ogg);
        final Chip opusChip = view.findViewById(R.id.chip_button_opus);
        final Chip flacChip = view.findViewById(R.id.chip_button_flac);
        final Chip pcmChip = view.findViewById(R.id.chip_button_pcm);

        // The host is only told that the selection changed; readiness itself is read from the
        // group by isReadyForAction.
        audioConversionsGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup group, int checkedId) {
                if (getActivity() != null) {
                    ((PlayerHost) getActivity()).onActionStateChanged();
                }
            }
        });

        // Each chip acts only when it becomes checked; the chip that becomes unchecked does
        // nothing, because the chip that becomes checked sets the format itself.
        mp3Chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    viewModel.selectMp3();
                }
            }
        });

        m4aChip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    viewModel.selectM4a();
                }
            }
        });

        aacChip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    viewModel.selectAac();
                }
            }
        });

        oggChip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    viewModel.selectOgg();
                }
            }
        });

        opusChip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    viewModel.selectOpus();
                }
            }
        });

        flacChip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    viewModel.selectFlac();
                }
            }
        });

        pcmChip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    viewModel.selectWavePcm();
                }
            }
        });

        // Default to M4A for MP4-family sources, otherwise MP3.
        if (savedInstanceState == null) {
            // The default is applied only when there is no saved state, so a recreated fragment
            // does not reset the choice to the default.
            if (viewModel.isMp4Container()) {
                // Checking a chip in code runs its listener, so the view model's format and the
                // host's state callback are updated just as they are after a tap.
                m4aChip.setChecked(true);
            } else {
                mp3Chip.setChecked(true);
            }
        }
    }

    @Override
    public void pickOutputLocation() {
        // The MIME type and the suggested name both follow the currently selected format, so the
        // picker proposes a file of that type.
        final Intent createIntent = FilePicker.createSaveIntent(viewModel.getMimeType(),
                viewModel.buildOutputName());
        startActivityForResult(createIntent, REQUEST_CREATE_DOC);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == REQUEST_CREATE_DOC) {
            final FragmentActivity activity = getActivity();
            FilePicker.handleSaveResult(Objects.requireNonNull(activity), resultCode, resultData, new FilePicker.FilePickerCallback() {
                @Override
                public void onFileSelected(Uri uri) {
                    // The activity returned by getActivity() must implement ExtractAudioListener, or the
                    // cast throws.
                    final String fileName = viewModel.buildOutputName();
                    ((ExtractAudioListener) activity).onExtract(uri, fileName, viewModel.getFormat());
                }
            });
        }
    }

    @Override
    public boolean isReadyForAction() {
        // An action is possible only while the chip group is shown and one of its chips is
        // checked.
        return audioConversionsGroup.getVisibility() == View.VISIBLE && audioConversionsGroup.getCheckedChipId() != View.NO_ID;
    }

    /**
     * Must be implemented by the host activity, which receives the output document, its suggested
     * name and the chosen audio format.
     */
    public interface ExtractAudioListener {
        void onExtract(Uri outputDocUri, String newFileName, AudioFormat audioFormat);
    }
}
