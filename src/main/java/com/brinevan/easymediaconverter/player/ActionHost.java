package com.brinevan.easymediaconverter.player;

/**
 * Implemented by every action panel. The player enables its save control while isReadyForAction
 * is true, and the control calls pickOutputLocation.
 */
public interface ActionHost {
    boolean isReadyForAction();

    void pickOutputLocation();
}
