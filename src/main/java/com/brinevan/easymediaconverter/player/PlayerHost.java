package com.brinevan.easymediaconverter.player;

/**
 * Implemented by the player activity. Panels call it when their ready state may have changed.
 */
public interface PlayerHost {
    void onActionStateChanged();
}
