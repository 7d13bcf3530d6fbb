package app.audio.model;

/**
 * The tasks whose outputs get a name suffix of their own.
 */
public enum ConversionTask {
    CONVERT, CONVERT_TO_VIDEO, TRIM, CUT, ADJUST_SPEED, ADJUST_VOLUME, ADD_SILENCE, NORMALIZE, COMBINE
}
