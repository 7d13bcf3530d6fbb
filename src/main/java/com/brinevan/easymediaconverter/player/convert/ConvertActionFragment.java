/*
 * Lets the user pick an output audio format or video container for the current media file, plus an
 * optional bitrate mode and level, and keeps the chips and seek bar in step with
 * ConvertActionViewModel, which holds the chosen format and the bitrate choice for each format.
 * onActivityCreated gives the view model the shared PlayerViewModel's media file, removes the chip
 * for the file's own format and installs listeners. Each chip listener updates the view model,
 * redraws the bitrate section through updateBitrateUi and tells the PlayerHost activity to
 * re-check isReadyForAction. pickOutputLocation opens a save picker with request code 1, and
 * onActivityResult hands the chosen location, output path, format and bitrate setting to the
 * activity as a ConvertListener.
 */
package com.brinevan.easymediaconverter.player.convert;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.audio.model.AudioFormat;
import app.audio.model.BitrateTables;
import app.audio.model.BitrateTables.BitrateMode;
import app.audio.model.BitrateTables.BitrateSetting;
import app.media.common.util.MimeTypes;
import app.media.util.FilePicker;

import com.brinevan.easymediaconverter.R;
import com.brinevan.easymediaconverter.player.ActionHost;
import com.brinevan.easymediaconverter.player.PlayerHost;
import com.brinevan.easymediaconverter.player.PlayerViewModel;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Shows the audio and video format chips plus bitrate controls for the current file, and tells the
 * host activity whenever a selection changes so it can re-check isReadyForAction().
 */
public class ConvertActionFragment extends Fragment implements ActionHost {
    /**
     * Fragment-scoped and only assigned in onActivityCreated, so every listener and the ActionHost
     * methods depend on that call having run first.
     */
    private ConvertActionViewModel viewModel;
    private ChipGroup audioChipGroup, videoChipGroup;

    /**
     * bitrateGroup hides or shows the whole bitrate section; bitrateCustomizationsGroup is visible
     * only while a mode other than the default is selected.
     */
    private Group bitrateGroup, bitrateCustomizationsGroup;
    private ChipGroup bitrateChipGroup;
    private Chip cbrChip, abrChip, vbrChip;
    private TextView bitrateTextView;
    private SeekBar bitrateSeekBar;
    private TextView bitrateQualityExplainer;

    public static ConvertActionFragment newInstance() {
        return new ConvertActionFragment();
    }

    /**
     * Redraws the bitrate section from the view model. A format with no bitrate table hides it
     * entirely. Otherwise only the mode chips the table offers are shown. A null selection checks
     * the default chip and hides the customizations, and any other selection restores the seek
     * bar, the mode chip and the text.
     */
    private void updateBitrateUi() {
        final Set<BitrateMode> bitrateModes = viewModel.getAvailableBitrateModes();
        if (bitrateModes == null || bitrateModes.isEmpty()) {
            bitrateGroup.setVisibility(View.GONE);
        } else {
            bitrateGroup.setVisibility(View.VISIBLE);

            cbrChip.setVisibility(bitrateModes.contains(BitrateTables.BitrateMode.CBR) ? View.VISIBLE : View.GONE);
            abrChip.setVisibility(bitrateModes.contains(BitrateTables.BitrateMode.ABR) ? View.VISIBLE : View.GONE);
            vbrChip.setVisibility(bitrateModes.contains(BitrateTables.BitrateMode.VBR) ? View.VISIBLE : View.GONE);

            final ConvertActionViewModel.BitrateSelection bitrateSelection = viewModel.getSelectedBitrate();
            if (bitrateSelection == null) {
                bitrateChipGroup.check(R.id.chip_button_default_bitrate);
            } else {
                bitrateCustomizationsGroup.setVisibility(View.VISIBLE);
                // The max must be set before the progress, because SeekBar clamps progress to the
                // current max, and a smaller max from the previous mode would cut the stored
                // value. setProgress also fires onProgressChanged, which writes the same value
                // back through setBitrate.
                bitrateSeekBar.setMax(bitrateSelection.bitrateOption.maxProgress());
                bitrateSeekBar.setProgress(bitrateSelection.value);
                switch (bitrateSelection.mode) {
                    case CBR:
                        bitrateChipGroup.check(R.id.chip_button_cbr);
                        break;
                    case ABR:
                        bitrateChipGroup.check(R.id.chip_button_abr);
                        break;
                    case VBR:
                        bitrateChipGroup.check(R.id.chip_button_vbr);
                        break;
                }
                updateBitrateText(bitrateSelection);
                bitrateQualityExplainer.setVisibility(bitrateSelection.mode == BitrateTables.BitrateMode.VBR ? View.VISIBLE : View.GONE);
                // Returning here skips the final line, which hides the customizations only for the
                // no-table and default-selection paths.
                return;
            }
        }

        bitrateCustomizationsGroup.setVisibility(View.GONE);
    }

    /**
     * Reads the seek bar's progress rather than bitrateSelection.value, so the label follows the
     * bar while it moves. CBR and ABR show kilobits: if valueAt(progress) returns 192, the text is
     * "192 kbps". VBR puts the table value into the bitrate_quality string instead.
     */
    private void updateBitrateText(final ConvertActionViewModel.BitrateSelection bitrateSelection) {
        final int progress = bitrateSeekBar.getProgress();
        switch (bitrateSelection.mode) {
            case CBR:
            case ABR:
                // Locale.US keeps the digits in ASCII whatever the device locale is.
                bitrateTextView.setText(String.format(Locale.US, "%d kbps", bitrateSelection.bitrateOption.valueAt(progress)));
                return;
            case VBR:
                bitrateTextView.setText(requireContext().getString(R.string.bitrate_quality, bitrateSelection.bitrateOption.valueAt(progress)));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_convert_action, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This view model is scoped to the fragment, while PlayerViewModel below is scoped to the
        // activity, so the media file and video size come from state shared with the host.
        viewModel = new ViewModelProvider(this).get(ConvertActionViewModel.class);

        final PlayerViewModel parentViewModel = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(PlayerViewModel.class);
        // This must come before getFileFormat below, which reads the media file's name.
        viewModel.setFile(parentViewModel.getMediaFile());

        final View view = Objects.requireNonNull(getView());

        audioChipGroup = view.findViewById(R.id.audio_conversions_chipgroup);
        videoChipGroup = view.findViewById(R.id.video_conversions_chipgroup);

        final Chip mp3Chip = view.findViewById(R.id.chip_button_mp3);
        final Chip m4aChip = view.findViewById(R.id.chip_button_m4a);
        final Chip aacChip = view.findViewById(R.id.chip_button_aac);
        final Chip oggChip = view.findViewById(R.id.chip_button_ogg);
        final Chip opusChip = view.findViewById(R.id.chip_button_opus);
        final Chip flacChip = view.findViewById(R.id.chip_button_flac);
        final Chip pcmChip = view.findViewById(R.id.chip_button_pcm);

        final Chip mp4Chip = view.findViewById(R.id.chip_button_mp4);
        final Chip mkvChip = view.findViewById(R.id.chip_button_mkv);
        final Chip movChip = view.findViewById(R.id.chip_button_mov);
        final Chip webmChip = view.findViewById(R.id.chip_button_webm);

        bitrateGroup = view.findViewById(R.id.bitrate_group);
        bitrateCustomizationsGroup = view.findViewById(R.id.bitrate_customizations_subgroup);
        bitrateChipGroup = view.findViewById(R.id.bitrate_chipgroup);

        cbrChip = view.findViewById(R.id.chip_button_cbr);
        abrChip = view.findViewById(R.id.chip_button_abr);
        vbrChip = view.findViewById(R.id.chip_button_vbr);

        bitrateTextView = view.findViewById(R.id.bitrate_textview);
        bitrateSeekBar = view.findViewById(R.id.bitrate_seekbar);
        final View leftAdjustArrow = view.findViewById(R.id.bitrate_left_adjust_arrow);
        final View rightAdjustArrow = view.findViewById(R.id.bitrate_right_adjust_arrow);
        bitrateQualityExplainer = view.findViewById(R.id.bitrate_quality_explainer);

        // Maps the checked chip to a format. An id not listed, such as View.NO_ID when nothing is
        // checked, leaves the format unchanged. The bitrate section is then redrawn for the new
        // format's table and saved selection, and the host re-checks readiness. The null check
        // covers callbacks arriving while detached.
        audioChipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.chip_button_mp3:
                        viewModel.selectMp3();
                        break;
                    case R.id.chip_button_m4a:
                        viewModel.selectM4a();
                        break;
                    case R.id.chip_button_aac:
                        viewModel.selectAac();
                        break;
                    case R.id.chip_button_ogg:
                        viewModel.selectOgg();
                        break;
                    case R.id.chip_button_opus:
                        viewModel.selectOpus();
                        break;
                    case R.id.chip_button_flac:
                        viewModel.selectFlac();
                        break;
                    case R.id.chip_button_pcm:
                        viewModel.selectWavePcm();
                        break;
                }
                updateBitrateUi();
                if (getActivity() != null) {
                    ((PlayerHost)getActivity()).onActionStateChanged();
                }
            }
        });

        // Same flow as the audio listener, for the video containers.
        videoChipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.chip_button_mp4:
                        viewModel.selectMp4();
                        break;
                    case R.id.chip_button_mkv:
                        viewModel.selectMkv();
                        break;
                    case R.id.chip_button_mov:
                        viewModel.selectMov();
                        break;
                    case R.id.chip_button_webm:
                        viewModel.selectWebm();
                        break;
                }
                updateBitrateUi();
                if (getActivity() != null) {
                    ((PlayerHost)getActivity()).onActionStateChanged();
                }
            }
        });

        // Don't offer converting the file to its own format.
        final AudioFormat fileAudioFormat = viewModel.getFileFormat();
        // getFileFormat returns null for an unrecognised extension, and then every chip stays.
        if (fileAudioFormat != null) {
            switch (fileAudioFormat) {
                case MP3:
                    audioChipGroup.removeView(mp3Chip);
                    break;
                case M4A:
                    audioChipGroup.removeView(m4aChip);
                    break;
                case AAC:
                    audioChipGroup.removeView(aacChip);
                    break;
                case OGG:
                    audioChipGroup.removeView(oggChip);
                    break;
                case OPUS:
                    audioChipGroup.removeView(opusChip);
                    break;
                case FLAC:
                    audioChipGroup.removeView(flacChip);
                    break;
                case WAVE_PCM:
                    audioChipGroup.removeView(pcmChip);
                    break;
                case MP4:
                    videoChipGroup.removeView(mp4Chip);
                    break;
                case MKV:
                    videoChipGroup.removeView(mkvChip);
                    break;
                case MOV:
                    videoChipGroup.removeView(movChip);
                    break;
                case WEBM:
                    videoChipGroup.removeView(webmChip);
                    break;
            }
        }

        // If the removed chip was the checked one, check another chip instead.
        if (fileAudioFormat == AudioFormat.MP3 && mp3Chip.isChecked()) {
            // The chip listeners are already installed, so this check runs the audio listener and
            // moves the view model to M4A as if the user had tapped it.
            m4aChip.setChecked(true);
        }

        if (fileAudioFormat == AudioFormat.MP4 && mp4Chip.isChecked()) {
            mkvChip.setChecked(true);
        }

        // Called before the bitrate chip listener is set, so checking the default chip during this
        // first draw does not reach setBitrateMode.
        updateBitrateUi();
        // The default chip clears the current format's selection; the others ask for a mode, which
        // the view model may refuse or convert. The redraw then shows whatever selection the view
        // model ended up with.
        bitrateChipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.chip_button_default_bitrate:
                        viewModel.setBitrateMode(null);
                        break;
                    case R.id.chip_button_cbr:
                        viewModel.setBitrateMode(BitrateTables.BitrateMode.CBR);
                        break;
                    case R.id.chip_button_abr:
                        viewModel.setBitrateMode(BitrateTables.BitrateMode.ABR);
                        break;
                    case R.id.chip_button_vbr:
                        viewModel.setBitrateMode(BitrateTables.BitrateMode.VBR);
                        break;
                }

                updateBitrateUi();
            }
        });
        // Every progress change, from a drag, an arrow or setProgress in updateBitrateUi, is
        // stored in the current format's selection. setBitrate ignores it while the default is
        // selected, and the label is then left alone.
        bitrateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                viewModel.setBitrate(progress);
                final ConvertActionViewModel.BitrateSelection bitrateSelection = viewModel.getSelectedBitrate();
                if (bitrateSelection != null) {
                    updateBitrateText(bitrateSelection);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        leftAdjustArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps one notch and clamps at zero. For example, progress 0 stays 0. setProgress
                // then fires onProgressChanged, so the view model and the label follow.
                bitrateSeekBar.setProgress(Math.max(0, bitrateSeekBar.getProgress() - 1));
            }
        });
        rightAdjustArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamps at the bar's current max, which updateBitrateUi set from the selected
                // table.
                bitrateSeekBar.setProgress(Math.min(bitrateSeekBar.getMax(), bitrateSeekBar.getProgress() + 1));
            }
        });

        // Media with a video size gets the video containers instead of the audio formats.
        parentViewModel.getVideoSize().observe(getViewLifecycleOwner(), new Observer<Size>() {
            @Override
            public void onChanged(Size size) {
                // Only a size with positive width and height counts as video. The groups are
                // swapped once and never swapped back, and the host is notified because
                // isReadyForAction now looks at the video group.
                if (size != null && size.getWidth() > 0 && size.getHeight() > 0) {
                    audioChipGroup.setVisibility(View.GONE);
                    videoChipGroup.setVisibility(View.VISIBLE);
                    ((PlayerHost) requireActivity()).onActionStateChanged();
                }
            }
        });
    }

    @Override
    public void pickOutputLocation() {
        // The MIME type comes from the chosen format's extension and the suggested name from
        // getOutputFileName. Request code 1 must match the check in onActivityResult.
        startActivityForResult(FilePicker.createSaveIntent(MimeTypes.getMimeType(viewModel.getFormat().getExtension()), viewModel.getOutputFileName()), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 is handled here. The callback passes on the picked location with the
        // path, format and bitrate setting derived from the view model at that moment; the setting
        // is null for the default bitrate. The activity must implement ConvertListener for the
        // cast to succeed.
        if (requestCode == 1) {
            final FragmentActivity activity = getActivity();
            FilePicker.handleSaveResult(Objects.requireNonNull(activity), resultCode, data, new FilePicker.FilePickerCallback() {
                @Override
                public void onFileSelected(Uri uri) {
                    final String outputPath = viewModel.getOutputPath();
                    ((ConvertListener)activity).onConvert(uri, outputPath, viewModel.getFormat(), viewModel.getBitrateSetting());
                }
            });
        }

    }

    @Override
    public boolean isReadyForAction() {
        // Ready when whichever group is showing has a checked chip; View.NO_ID means no chip is
        // checked. Before a video size arrives, only the audio group counts.
        return (audioChipGroup.getVisibility() == View.VISIBLE && audioChipGroup.getCheckedChipId() != View.NO_ID)
                || (videoChipGroup.getVisibility() == View.VISIBLE && videoChipGroup.getCheckedChipId() != View.NO_ID);
    }

    /**
     * Implemented by the host activity. A null bitrateSetting means the default bitrate was kept.
     */
    public interface ConvertListener {
        void onConvert(Uri outputUri, String outputPath, AudioFormat format, BitrateSetting bitrateSetting);
    }
}
