/*
 * Holds the open MediaFile and a single MediaPlayer for as long as the activity scope lasts, and
 * publishes the duration, the video size and the playing state as LiveData. setMediaFile reads the
 * metadata with a short-lived MediaMetadataRetriever and then prepares the player synchronously.
 * togglePlayback and seekTo drive that player, and onCleared releases it.
 */
package com.brinevan.easymediaconverter.player;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.Size;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.media.core.model.MediaFile;
import app.media.util.log.Logger;

/**
 * Shared by the player activity and its panels: the open file, its duration and video size, and
 * the player that plays it.
 */
public class PlayerViewModel extends AndroidViewModel {
    private final MutableLiveData<Long> durationMs = new MutableLiveData<>();
    private final MutableLiveData<Size> videoSize = new MutableLiveData<>();
    /**
     * Starts as false, so the play button shows "play" before any toggle.
     */
    private final MutableLiveData<Boolean> playing = new MutableLiveData<>(false);
    private final MediaPlayer player = new MediaPlayer();
    private MediaFile mediaFile;

    public PlayerViewModel(Application application) {
        super(application);
    }

    /**
     * Reads the duration and video size and prepares the player. A recreated activity calls this
     * again with the same file, which keeps the player as it is.
     */
    public void setMediaFile(MediaFile file) {
        // The first call always proceeds, because equals with null is false.
        if (file.equals(mediaFile)) {
            return;
        }
        mediaFile = file;
        try {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(getApplication(), file.getUri());
                final String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                final String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                final String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // When the duration is missing, durationMs is left unset and its observers receive
                // nothing.
                if (duration != null) {
                    durationMs.setValue(Long.parseLong(duration));
                }
                // Null when either dimension is missing, as for an audio file.
                videoSize.setValue(width != null && height != null ? new Size(Integer.parseInt(width), Integer.parseInt(height)) : null);
            } finally {
                // In finally, so the retriever is released even when parsing throws.
                retriever.release();
            }

            player.setDataSource(getApplication(), file.getUri());
            // prepare blocks until the player is ready, so playback can start as soon as
            // setMediaFile returns without an exception.
            player.prepare();
        } catch (Exception e) {
            // mediaFile is already assigned at this point, so a later call with the same file
            // returns early and does not retry.
            Logger.logException(e);
        }
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }

    public LiveData<Long> getDurationMs() {
        return durationMs;
    }

    /**
     * Null or zero-sized for audio.
     */
    public LiveData<Size> getVideoSize() {
        return videoSize;
    }

    public LiveData<Boolean> isPlaying() {
        return playing;
    }

    public void togglePlayback() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        // Read back from the player after the call, so the LiveData reflects the player's actual
        // state.
        playing.setValue(player.isPlaying());
    }

    public void seekTo(long ms) {
        // MediaPlayer.seekTo takes milliseconds as an int, so the long is narrowed.
        player.seekTo((int) ms);
    }

    @Override
    protected void onCleared() {
        player.release();
        super.onCleared();
    }
}
