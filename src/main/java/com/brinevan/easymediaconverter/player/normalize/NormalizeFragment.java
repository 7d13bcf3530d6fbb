/*
 * Lets the user choose where to save a normalized copy of the shared player's media file. The
 * media file is copied from the activity-scoped PlayerViewModel into this fragment's own view
 * model. A save dialog then opens with the suggested name and the source's MIME type. When a
 * location is chosen, the content URI and the name go to the host activity, which must implement
 * NormalizeListener. There is no other input, so the action is always ready.
 */
package com.brinevan.easymediaconverter.player.normalize;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.media.util.FilePicker;

import com.brinevan.easymediaconverter.R;
import com.brinevan.easymediaconverter.player.ActionHost;
import com.brinevan.easymediaconverter.player.PlayerViewModel;

import java.util.Objects;

public class NormalizeFragment extends Fragment implements ActionHost {
    /**
     * The host activity must implement this, because the cast to it is made without a check.
     */
    public interface NormalizeListener {
        void onNormalize(@NonNull Uri outputContentUri, @NonNull String outputFileName);
    }

    /**
     * The only request this fragment starts. Results with other codes are passed to super and
     * otherwise ignored.
     */
    private static final int REQUEST_CREATE_DOCUMENT = 1;

    private NormalizeViewModel viewModel;

    public static NormalizeFragment newInstance() {
        return new NormalizeFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(NormalizeViewModel.class);
        // PlayerViewModel is taken from the activity, so this reads the same media file the player
        // holds.
        final PlayerViewModel sharedViewModel = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(PlayerViewModel.class);
        // The view model needs the media file before pickOutputLocation builds the name and MIME type.
        viewModel.setMediaFile(sharedViewModel.getMediaFile());
    }

    @Override
    public void pickOutputLocation() {
        // Throws NullPointerException if onActivityCreated has not yet set the view model.
        startActivityForResult(FilePicker.createSaveIntent(viewModel.getMimeType(),
                viewModel.getOutputFileName()), REQUEST_CREATE_DOCUMENT);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CREATE_DOCUMENT) {
            final FragmentActivity activity = getActivity();

            // handleSaveResult decides from resultCode and data whether a file was chosen, and
            // calls back only then.
            FilePicker.handleSaveResult(Objects.requireNonNull(activity), resultCode, data, new FilePicker.FilePickerCallback() {
                @Override
                public void onFileSelected(Uri contentUri) {
                    // The name is computed again from the view model rather than read from the
                    // chosen document.
                    String outputFileName = viewModel.getOutputFileName();
                    ((NormalizeListener) activity).onNormalize(contentUri, outputFileName);
                }
            });
        }
    }

    @Override
    public boolean isReadyForAction() {
        // Nothing needs to be filled in before normalizing, so the action can run at once.
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is only inflated, and no views are looked up or stored.
        return inflater.inflate(R.layout.fragment_normalize_action, container, false);
    }
}
