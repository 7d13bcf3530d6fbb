/*
 * Maps each conversion task to the localized suffix string that goes before the output file's
 * extension.
 */
package com.brinevan.easymediaconverter.player;

import android.content.Context;

import app.audio.model.ConversionTask;

import com.brinevan.easymediaconverter.R;

public final class ConvertArgs {
    /**
     * The text put before an output's extension, e.g. " (trimmed)".
     */
    public static String getOutputSuffix(Context context, ConversionTask task) {
        // Each listed task returns from its own case. A task not listed falls through to the
        // exception, and a null task throws NullPointerException at the switch.
        switch (task) {
            case CONVERT:
                return context.getString(R.string.suffix_convert);
            case CONVERT_TO_VIDEO:
                return context.getString(R.string.suffix_convert_to_video);
            case TRIM:
                return context.getString(R.string.suffix_trim);
            case CUT:
                return context.getString(R.string.suffix_cut);
            case ADJUST_SPEED:
                return context.getString(R.string.suffix_adjust_speed);
            case ADJUST_VOLUME:
                return context.getString(R.string.suffix_adjust_volume);
            case ADD_SILENCE:
                return context.getString(R.string.suffix_add_silence);
            case NORMALIZE:
                return context.getString(R.string.suffix_normalize);
            case COMBINE:
                return context.getString(R.string.suffix_combine);
        }
        // The message is the enum constant's name, so the unmapped task is reported by name.
        throw new IllegalArgumentException(task.name());
    }
}
