/*
 * Opens the media file named by the launching intent, plays it through the activity-scoped
 * PlayerViewModel, and hosts two fragments: the edit action list and the chosen action's panel.
 * Choosing an action replaces the panel synchronously, and then the save and extra buttons are set
 * again from the panel's ActionHost and ActionCapabilities interfaces. Each panel reports its
 * result through one of the listener methods implemented here. Each of those methods packs its
 * arguments into name and value pairs and submits a job to MediaRepository. Panels call
 * onActionStateChanged whenever their readiness may have changed.
 */
package com.brinevan.easymediaconverter.player;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.audio.core.conversion.MediaRepository;
import app.audio.core.model.EditAction;
import app.audio.model.AudioFormat;
import app.audio.model.BitrateTables.BitrateSetting;
import app.audio.model.StreamType;
import app.media.core.model.MediaFile;

import com.brinevan.easymediaconverter.R;
import com.brinevan.easymediaconverter.application.BaseApplication;
import com.brinevan.easymediaconverter.player.combine.CombineActionFragment;
import com.brinevan.easymediaconverter.player.convert.ConvertActionFragment;
import com.brinevan.easymediaconverter.player.cut.CutActionFragment;
import com.brinevan.easymediaconverter.player.extractaudio.ExtractAudioFragment;
import com.brinevan.easymediaconverter.player.makevideo.MakeVideoFragment;
import com.brinevan.easymediaconverter.player.normalize.NormalizeFragment;
import com.brinevan.easymediaconverter.player.ringtone.SetAsRingtoneFragment;
import com.brinevan.easymediaconverter.player.silence.AddSilenceFragment;
import com.brinevan.easymediaconverter.player.speed.AdjustSpeedFragment;
import com.brinevan.easymediaconverter.player.split.SplitActionFragment;
import com.brinevan.easymediaconverter.player.trim.TrimActionFragment;
import com.brinevan.easymediaconverter.player.volume.AdjustVolumeFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the file given as the intent's data, shows the edit actions and the chosen action's panel,
 * and hands every panel's result to the conversion queue.
 */
public class PlayerActivity extends AppCompatActivity implements EditActionsFragment.ActionListener, PlayerHost,
        ConvertActionFragment.ConvertListener, ExtractAudioFragment.ExtractAudioListener, TrimActionFragment.TrimCallback,
        CutActionFragment.CutListener, SplitActionFragment.SplitCallback, AdjustSpeedFragment.SpeedAdjustListener,
        AdjustVolumeFragment.VolumeAdjustListener, AddSilenceFragment.SilenceInsertListener,
        NormalizeFragment.NormalizeListener, CombineActionFragment.Listener, MakeVideoFragment.MakeVideoListener,
        SetAsRingtoneFragment.RingtoneListener {
    /**
     * Activity-scoped, so a panel that asks requireActivity for PlayerViewModel gets this same
     * instance.
     */
    private PlayerViewModel viewModel;
    private MediaRepository repository;
    private Button saveButton;
    private Button extraButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        repository = ((BaseApplication) getApplication()).getAppComponents().getMediaRepository();
        viewModel = new ViewModelProvider(this).get(PlayerViewModel.class);
        // This also runs after recreation. setMediaFile returns early when the file equals the
        // current one, so playback is not reset.
        viewModel.setMediaFile(MediaFile.fromUri(this, getIntent().getData()));

        ((TextView) findViewById(R.id.file_name)).setText(viewModel.getMediaFile().getFileName());
        final Button playButton = findViewById(R.id.play_pause_button);
        playButton.setOnClickListener(v -> viewModel.togglePlayback());
        // The button text follows the LiveData while the activity is at least started.
        viewModel.isPlaying().observe(this, playing -> playButton.setText(playing ? R.string.pause : R.string.play));

        saveButton = findViewById(R.id.save_button);
        // The cast always holds: onActionStateChanged enables this button only when the panel is
        // an ActionHost, and a disabled button gets no clicks.
        saveButton.setOnClickListener(v -> ((ActionHost) getPanel()).pickOutputLocation());
        extraButton = findViewById(R.id.extra_button);
        // The button is visible only for a panel with capabilities that is combinable or
        // cover-editable. Adding files takes priority over the cover.
        extraButton.setOnClickListener(v -> {
            final ActionCapabilities capabilities = (ActionCapabilities) getPanel();
            if (capabilities.isCombinable()) {
                capabilities.pickFilesToAdd();
            } else {
                capabilities.pickCoverImage();
            }
        });

        // On recreation the FragmentManager restores the actions fragment itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            // commitNow runs the transaction synchronously, so the fragment exists before onCreate
            // returns.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.edit_actions_container, new EditActionsFragment())
                    .commitNow();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sets the buttons from whatever panel exists. Before any action is chosen, save is
        // disabled and the extra button is hidden.
        onActionStateChanged();
    }

    @Nullable
    private Fragment getPanel() {
        // Null until an action has been chosen.
        return getSupportFragmentManager().findFragmentById(R.id.action_panel_container);
    }

    /**
     * Each call builds a new panel. SET_AS_RINGTONE, and any action not listed, falls to the
     * ringtone panel.
     */
    private Fragment createPanel(EditAction action) {
        switch (action) {
            case CONVERT:
                return ConvertActionFragment.newInstance();
            case CONVERT_TO_VIDEO:
                return MakeVideoFragment.newInstance();
            case EXTRACT_AUDIO:
                return ExtractAudioFragment.newInstance();
            case TRIM:
                return TrimActionFragment.newInstance();
            case CUT:
                return CutActionFragment.newInstance();
            case ADJUST_SPEED:
                return AdjustSpeedFragment.newInstance();
            case ADJUST_VOLUME:
                return AdjustVolumeFragment.newInstance();
            case ADD_SILENCE:
                return AddSilenceFragment.newInstance();
            case NORMALIZE:
                return NormalizeFragment.newInstance();
            case SPLIT:
                return SplitActionFragment.newInstance();
            case COMBINE:
                return CombineActionFragment.newInstance();
            default:
                return SetAsRingtoneFragment.newInstance();
        }
    }

    @Override
    public void onActionSelected(EditAction action) {
        // replace drops the previous panel. commitNow makes the new one visible to getPanel at
        // once, which the onActionStateChanged call below depends on.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.action_panel_container, createPanel(action))
                .commitNow();
        ((EditActionsFragment) getSupportFragmentManager().findFragmentById(R.id.edit_actions_container))
                .updateSelectedAction(action);
        // Panels may also call this themselves. This call sets the buttons even for a panel that
        // never reports its state.
        onActionStateChanged();
    }

    /**
     * Save is enabled only while the panel is ready; a panel with capabilities gets one more control.
     */
    @Override
    public void onActionStateChanged() {
        final Fragment panel = getPanel();
        // instanceof is false for a null panel, so save stays disabled until a panel is shown.
        saveButton.setEnabled(panel instanceof ActionHost && ((ActionHost) panel).isReadyForAction());

        final ActionCapabilities capabilities = panel instanceof ActionCapabilities ? (ActionCapabilities) panel : null;
        final boolean combinable = capabilities != null && capabilities.isCombinable();
        extraButton.setVisibility(combinable || (capabilities != null && capabilities.isCoverEditable()) ? View.VISIBLE : View.GONE);
        // The label is set even while the button is hidden. A cover-editable panel gets "change
        // cover".
        extraButton.setText(combinable ? R.string.add_files : R.string.change_cover);
    }

    /**
     * params are name and value pairs for the engine.
     */
    private void submit(EditAction action, List<MediaFile> inputs, List<Uri> outputs, String outputName, Object... params) {
        // Keeps the pairs in call order. A repeated name overwrites the earlier value.
        final Map<String, Object> values = new LinkedHashMap<>();
        // params must hold an even number of entries with a String at each even index. For
        // example, "speed", 1.5f becomes {speed=1.5}. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
        for (int i = 0; i < params.length; i += 2) {
            values.put((String) params[i], params[i + 1]);
        }
        repository.submit(action, inputs, outputs, outputName, values);
        // The toast names the queued output.
        Toast.makeText(this, getString(R.string.conversion_queued, outputName), Toast.LENGTH_SHORT).show();
    }

    private List<MediaFile> currentFile() {
        // A one-element list holding the open file. Every action except combine uses it as its
        // input.
        return Collections.singletonList(viewModel.getMediaFile());
    }

    @Override
    public void onConvert(Uri outputUri, String outputPath, AudioFormat format, BitrateSetting bitrateSetting) {
        submit(EditAction.CONVERT, currentFile(), Collections.singletonList(outputUri), outputPath,
                "format", format, "bitrate", bitrateSetting);
    }

    @Override
    public void onExtract(Uri outputDocUri, String newFileName, AudioFormat audioFormat) {
        submit(EditAction.EXTRACT_AUDIO, currentFile(), Collections.singletonList(outputDocUri), newFileName,
                "format", audioFormat);
    }

    @Override
    public void onTrim(Uri saveUri, String destFilename, long trimStartMs, long trimEndMs) {
        submit(EditAction.TRIM, currentFile(), Collections.singletonList(saveUri), destFilename,
                "trimStartMs", trimStartMs, "trimEndMs", trimEndMs);
    }

    @Override
    public void onCut(Uri outputDocUri, String newFileName, long startTime, long endTime, long duration) {
        submit(EditAction.CUT, currentFile(), Collections.singletonList(outputDocUri), newFileName,
                "startTime", startTime, "endTime", endTime, "duration", duration);
    }

    @Override
    public void onSplit(Uri saveUri1, String destFilename1, Uri saveUri2, String destFilename2, long position) {
        // Splitting has two outputs. Only the first name becomes the job's output name; the second
        // travels as a parameter.
        submit(EditAction.SPLIT, currentFile(), Arrays.asList(saveUri1, saveUri2), destFilename1,
                "secondOutputName", destFilename2, "position", position);
    }

    @Override
    public void applySpeed(Uri output, String outputName, float speed) {
        submit(EditAction.ADJUST_SPEED, currentFile(), Collections.singletonList(output), outputName, "speed", speed);
    }

    @Override
    public void adjustVolume(Uri output, String outputName, float level) {
        submit(EditAction.ADJUST_VOLUME, currentFile(), Collections.singletonList(output), outputName, "level", level);
    }

    @Override
    public void insertSilence(Uri output, String outputName, long insertionPoint, long silenceDuration) {
        submit(EditAction.ADD_SILENCE, currentFile(), Collections.singletonList(output), outputName,
                "insertionPoint", insertionPoint, "silenceDuration", silenceDuration);
    }

    @Override
    public void onNormalize(@NonNull Uri outputContentUri, @NonNull String outputFileName) {
        // No parameters are passed, so the engine gets an empty map.
        submit(EditAction.NORMALIZE, currentFile(), Collections.singletonList(outputContentUri), outputFileName);
    }

    @Override
    public void onCombine(MediaFile[] items, Uri uri, String title) {
        // The picked items are the inputs, so the open file is part of the job only if it is among
        // them.
        submit(EditAction.COMBINE, Arrays.asList(items), Collections.singletonList(uri), title);
    }

    @Override
    public void onMakeVideo(@NonNull Uri outputContentUri, @NonNull String outputFileName, @Nullable Uri coverUri,
                            @Nullable String coverName) {
        // The cover values may be null. LinkedHashMap accepts null values, so both names are
        // always present.
        submit(EditAction.CONVERT_TO_VIDEO, currentFile(), Collections.singletonList(outputContentUri), outputFileName,
                "coverUri", coverUri, "coverName", coverName);
    }

    @Override
    public void onSetAsRingtone(Uri outputFile, String outputName, StreamType streamType) {
        submit(EditAction.SET_AS_RINGTONE, currentFile(), Collections.singletonList(outputFile), outputName,
                "streamType", streamType);
    }
}
