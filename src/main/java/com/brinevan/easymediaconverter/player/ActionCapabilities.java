package com.brinevan.easymediaconverter.player;

/**
 * Extra controls a panel may ask the player for; a panel overrides only its own.
 */
public interface ActionCapabilities {
    /**
     * Offers adding more files, which calls pickFilesToAdd.
     */
    default boolean isCombinable() {
        return false;
    }

    default void pickFilesToAdd() {
    }

    /**
     * Offers changing the cover image, which calls pickCoverImage.
     */
    default boolean isCoverEditable() {
        return false;
    }

    default void pickCoverImage() {
    }
}
