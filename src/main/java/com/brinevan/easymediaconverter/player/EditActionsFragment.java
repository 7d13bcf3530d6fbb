/*
 * Shows a set of edit-action buttons for the player screen, reports taps to the hosting activity
 * and restyles the buttons to highlight the selected action. onCreateView looks up the twelve
 * buttons and saves the convert button's default colors. It then wires each button to send its
 * fixed EditAction through notifyActionSelected, and watches the activity-scoped player view
 * model's video size to change which buttons show for video. updateSelectedAction is not called in
 * this class; when called, it restyles all twelve buttons in one pass.
 */
package com.brinevan.easymediaconverter.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.brinevan.easymediaconverter.R;

import app.audio.core.model.EditAction;

public class EditActionsFragment extends Fragment {
    /**
     * Every button field is assigned in onCreateView from the inflated layout and stays null
     * before that.
     */
    private Button convertButton;
    private Button convertToVideoButton;
    private Button extractAudioButton;
    private Button trimButton;
    private Button cutButton;
    private Button adjustSpeedButton;
    private Button adjustVolumeButton;
    private Button addSilenceButton;
    private Button normalizeButton;
    private Button splitButton;
    private Button combineButton;
    private Button setAsRingtoneButton;

    /**
     * Copied from the convert button in onCreateView, then applied to every unhighlighted button.
     * All buttons therefore fall back to the convert button's colors.
     */
    private ColorStateList defaultTextColors;
    private ColorStateList defaultBackgroundTint;

    private void notifyActionSelected(EditAction editAction) {
        // The cast throws ClassCastException if what getActivity() returns is not an ActionListener. Clicks
        // are dropped when there is no listener or the fragment is below STARTED.
        final ActionListener listener = (ActionListener) getActivity();
        if (listener != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            listener.onActionSelected(editAction);
        }
    }

    /**
     * A highlighted button gets the highlight tint color resource and white text. Any other button
     * gets the saved default tint and text colors back.
     */
    private void styleButton(Context context, Button button, boolean isHighlighted) {
        final ColorStateList currentTextColors;

        if (isHighlighted) {
            final int backgroundTintColor = context.getColor(R.color.highlightedActionBackgroundTintColor);
            button.setBackgroundTintList(ColorStateList.valueOf(backgroundTintColor));
            button.setTextColor(Color.WHITE);
            currentTextColors = ColorStateList.valueOf(Color.WHITE);
        } else {
            button.setBackgroundTintList(defaultBackgroundTint);
            button.setTextColor(defaultTextColors);
            currentTextColors = defaultTextColors;
        }

        // The drawable tint follows the text colors in both branches. That keeps icons matching
        // their label and undoes a previous white tint when the highlight moves to another button.
        TextViewCompat.setCompoundDrawableTintList(button, currentTextColors);
    }

    /**
     * Button fields are set only in onCreateView, so this must run after it. It returns silently
     * when getContext() gives null. An action with no button here, or null, leaves every button
     * unhighlighted.
     */
    void updateSelectedAction(EditAction action) {
        final Context context = getContext();

        if (context == null) {
            return;
        }

        // Enum identity comparison means at most one button is highlighted. For example, TRIM
        // highlights the trim button and restores the other eleven.
        styleButton(context, convertButton, action == EditAction.CONVERT);
        styleButton(context, convertToVideoButton, action == EditAction.CONVERT_TO_VIDEO);
        styleButton(context, extractAudioButton, action == EditAction.EXTRACT_AUDIO);
        styleButton(context, trimButton, action == EditAction.TRIM);
        styleButton(context, cutButton, action == EditAction.CUT);
        styleButton(context, adjustSpeedButton, action == EditAction.ADJUST_SPEED);
        styleButton(context, adjustVolumeButton, action == EditAction.ADJUST_VOLUME);
        styleButton(context, addSilenceButton, action == EditAction.ADD_SILENCE);
        styleButton(context, normalizeButton, action == EditAction.NORMALIZE);
        styleButton(context, splitButton, action == EditAction.SPLIT);
        styleButton(context, combineButton, action == EditAction.COMBINE);
        styleButton(context, setAsRingtoneButton, action == EditAction.SET_AS_RINGTONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_edit_actions, container, false);
        // Scoped to requireActivity() rather than this fragment, so the video size comes from a shared
        // PlayerViewModel.
        final PlayerViewModel playerViewModel = new ViewModelProvider(requireActivity()).get(PlayerViewModel.class);

        // Each lookup expects its id in this layout. A missing id gives null, and the listener
        // setup below would then throw NullPointerException.
        convertButton = view.findViewById(R.id.convert_button);
        convertToVideoButton = view.findViewById(R.id.convert_to_video_button);
        extractAudioButton = view.findViewById(R.id.extract_audio_button);
        trimButton = view.findViewById(R.id.trim_button);
        cutButton = view.findViewById(R.id.cut_button);
        adjustSpeedButton = view.findViewById(R.id.adjust_speed_button);
        adjustVolumeButton = view.findViewById(R.id.adjust_volume_button);
        addSilenceButton = view.findViewById(R.id.add_silence_button);
        normalizeButton = view.findViewById(R.id.normalize_button);
        splitButton = view.findViewById(R.id.split_button);
        combineButton = view.findViewById(R.id.combine_button);
        setAsRingtoneButton = view.findViewById(R.id.set_as_ringtone_button);

        // Save the default colors to restore them when a button is not highlighted.
        defaultBackgroundTint = convertButton.getBackgroundTintList();
        defaultTextColors = convertButton.getTextColors();

        // Each listener only forwards a fixed EditAction. The highlight changes only through
        // updateSelectedAction, never from a click here.
        convertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyActionSelected(EditAction.CONVERT);
            }
        });

        convertToVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyActionSelected(EditAction.CONVERT_TO_VIDEO);
            }
        });

        extractAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyActionSelected(EditAction.EXTRACT_AUDIO);
            }
        });

        trimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyActionSelected(EditAction.TRIM);
            }
        });

        cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyActionSelected(EditAction.CUT);
            }
        });

        adjustSpeedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyActionSelected(EditAction.ADJUST_SPEED);
            }
        });

        adjustVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyActionSelected(EditAction.ADJUST_VOLUME);
            }
        });

        addSilenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyActionSelected(EditAction.ADD_SILENCE);
            }
        });

        normalizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyActionSelected(EditAction.NORMALIZE);
            }
        });

        splitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyActionSelected(EditAction.SPLIT);
            }
        });

        combineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyActionSelected(EditAction.COMBINE);
            }
        });

        setAsRingtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyActionSelected(EditAction.SET_AS_RINGTONE);
            }
        });

        // Extract audio starts hidden and is shown only once a video size arrives.
        extractAudioButton.setVisibility(View.GONE);
        // Observing with the view lifecycle owner stops updates when the view is destroyed, so
        // stale button references are not touched after onDestroyView.
        playerViewModel.getVideoSize().observe(getViewLifecycleOwner(), new Observer<Size>() {
            @Override
            public void onChanged(Size _size) {
                // A null size, or any size with a non-positive side, counts as no video. For
                // example, 1920x1080 counts as video, while 0x1080 does not.
                final boolean hasVideo = _size != null && _size.getWidth() > 0 && _size.getHeight() > 0;

                // There is no else branch, so a later non-video size leaves the buttons as the
                // last video size set them.
                if (hasVideo) {
                    // Video files have some disabled options
                    convertToVideoButton.setVisibility(View.GONE);
                    extractAudioButton.setVisibility(View.VISIBLE);
                    addSilenceButton.setVisibility(View.GONE);
                    combineButton.setVisibility(View.GONE);
                }
            }
        });

        return view;
    }

    /**
     * Whatever getActivity() returns must implement this to receive clicks.
     */
    public interface ActionListener {
        // This is sent on the main thread.
        void onActionSelected(EditAction action);
    }
}
