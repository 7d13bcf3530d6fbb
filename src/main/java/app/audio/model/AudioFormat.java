package app.audio.model;

import androidx.annotation.Nullable;

/**
 * The output formats offered by the convert and extract panels. The last four are video
 * containers.
 */
public enum AudioFormat {
    MP3("mp3", "audio/mpeg", false),
    M4A("m4a", "audio/mp4", false),
    AAC("aac", "audio/aac", false),
    OGG("ogg", "audio/ogg", false),
    OPUS("opus", "audio/opus", false),
    FLAC("flac", "audio/flac", false),
    WAVE_PCM("wav", "audio/wav", false),
    MP4("mp4", "video/mp4", true),
    MKV("mkv", "video/x-matroska", true),
    MOV("mov", "video/quicktime", true),
    WEBM("webm", "video/webm", true);

    private final String extension;
    private final String mimeType;
    private final boolean videoContainer;

    AudioFormat(String extension, String mimeType, boolean videoContainer) {
        this.extension = extension;
        this.mimeType = mimeType;
        this.videoContainer = videoContainer;
    }

    /**
     * Expects a lower-case extension without the dot. Null when no format uses it.
     */
    @Nullable
    public static AudioFormat fromExtension(String extension) {
        for (AudioFormat format : values()) {
            if (format.extension.equals(extension)) {
                return format;
            }
        }
        return null;
    }

    public String getExtension() {
        return extension;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isVideoContainer() {
        return videoContainer;
    }
}
