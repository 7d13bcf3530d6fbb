/*
 * Turns the shared player's media file into an mp4 with a cover image by keeping the file and
 * cover state in its own view model and starting system pickers for the output document and a
 * cover picture. The view model's cover drawable and default-cover flag are observed and mirrored
 * into the image view and the reset button. Both picker results return through onActivityResult,
 * told apart by request code. A chosen save location is passed on with the output name and cover
 * details to the host activity, which must implement MakeVideoListener. onCreateView must run
 * before onActivityCreated, since the observers and the click listener use the views it stores.
 */
package com.brinevan.easymediaconverter.player.makevideo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.media.util.FilePicker;
import app.media.util.NullCoalescer;
import app.media.util.log.Logger;

import com.brinevan.easymediaconverter.R;
import com.brinevan.easymediaconverter.player.ActionCapabilities;
import com.brinevan.easymediaconverter.player.ActionHost;
import com.brinevan.easymediaconverter.player.PlayerViewModel;

import java.util.Objects;

public class MakeVideoFragment extends Fragment implements ActionHost, ActionCapabilities {
    /**
     * The host activity must implement this, because the fragment casts the activity to it without
     * a check, so a host without it fails with ClassCastException once a save location is chosen.
     */
    public interface MakeVideoListener {
        void onMakeVideo(@NonNull Uri outputContentUri, @NonNull String outputFileName, @Nullable Uri coverUri, @Nullable String coverName);
    }

    /**
     * Request codes tell the two picker results apart in onActivityResult, so they only need to
     * differ from each other.
     */
    private static final int REQUEST_CREATE_DOCUMENT = 1;
    private static final int REQUEST_PICK_COVER_IMAGE = 2;

    private ImageView coverImage;
    private ImageButton resetCoverButton;

    private MakeVideoViewModel viewModel;

    public static MakeVideoFragment newInstance() {
        return new MakeVideoFragment();
    }

    @Override
    public boolean isCoverEditable() {
        return true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to this fragment, so a chosen cover survives a configuration change, while
        // PlayerViewModel is scoped to the activity and shared with it.
        viewModel = new ViewModelProvider(this).get(MakeVideoViewModel.class);
        final PlayerViewModel sharedViewModel = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(PlayerViewModel.class);
        // The view model needs the media file before pickOutputLocation runs, or building the output
        // name fails.
        viewModel.setMediaFile(sharedViewModel.getMediaFile());

        // Observers are bound to the view lifecycle, so they stop when the view is destroyed. The
        // view model's constructor already loaded the default cover, so the image fills in as soon
        // as observing starts.
        viewModel.getCoverImage().observe(getViewLifecycleOwner(), new Observer<Drawable>() {
            @Override
            public void onChanged(Drawable drawable) {
                coverImage.setImageDrawable(drawable);
            }
        });
        // A null flag counts as not default and shows the button. INVISIBLE rather than GONE keeps
        // the button's space in the layout.
        viewModel.getIsDefaultCover().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isDefault) {
                // The reset button only makes sense once a custom cover was picked.
                resetCoverButton.setVisibility(NullCoalescer.firstNonNull(isDefault, false) ? View.INVISIBLE : View.VISIBLE);
            }
        });
        resetCoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that arrive while the fragment is below STARTED are ignored, so the cover
                // is not reset while it is stopping.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    viewModel.loadDefaultCover();
                }
            }
        });
    }


    @Override
    public void pickOutputLocation() {
        // The save dialog is seeded with the mp4 MIME type and a name built from the media file.
        // The result comes back under REQUEST_CREATE_DOCUMENT.
        startActivityForResult(FilePicker.createSaveIntent(viewModel.getMimeType(),
                viewModel.getOutputFileName()), REQUEST_CREATE_DOCUMENT);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CREATE_DOCUMENT) {
            final FragmentActivity activity = getActivity();

            // handleSaveResult decides from resultCode and data whether to call back. The callback
            // reads the cover from the view model at that moment, so a cover picked earlier is
            // included.
            FilePicker.handleSaveResult(Objects.requireNonNull(activity), resultCode, data, new FilePicker.FilePickerCallback() {
                @Override
                public void onFileSelected(Uri contentUri) {
                    // The suggested name is computed again here rather than taken from the
                    // document the user chose.
                    String outputFileName = viewModel.getOutputFileName();
                    Uri coverUri = viewModel.getCoverUri();
                    String coverName = viewModel.getCoverName();
                    ((MakeVideoListener) activity).onMakeVideo(contentUri, outputFileName, coverUri, coverName);
                }
            });
        } else {
            // Any failure while loading the picked image is logged and swallowed, and the previous
            // cover stays shown.
            try {
                // Only a successful pick carrying a data URI loads a new cover. A cancelled pick
                // leaves the current one in place.
                if (requestCode == REQUEST_PICK_COVER_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    viewModel.loadCoverFromUri(data.getData());
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    @Override
    public void pickCoverImage() {
        // The open intent is wrapped in a chooser with no title, and the result returns under
        // REQUEST_PICK_COVER_IMAGE.
        startActivityForResult(Intent.createChooser(FilePicker.createOpenIntent(), null),
                REQUEST_PICK_COVER_IMAGE);
    }

    @Override
    public boolean isReadyForAction() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views are kept in fields so that onActivityCreated can attach the observers and the
        // click listener to them.
        final View layout = inflater.inflate(R.layout.fragment_make_video_action, container, false);
        coverImage = layout.findViewById(R.id.cover_image);
        resetCoverButton = layout.findViewById(R.id.reset_cover_image_to_default);
        return layout;
    }
}
