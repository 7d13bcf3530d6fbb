package app.audio.model;

import android.media.RingtoneManager;

/**
 * The sound that a ringtone output replaces, with its RingtoneManager type.
 */
public enum StreamType {
    PHONE(RingtoneManager.TYPE_RINGTONE),
    NOTIFICATION(RingtoneManager.TYPE_NOTIFICATION),
    ALARM(RingtoneManager.TYPE_ALARM);

    public final int ringtoneType;

    StreamType(int ringtoneType) {
        this.ringtoneType = ringtoneType;
    }
}
