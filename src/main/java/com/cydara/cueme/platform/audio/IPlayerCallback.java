package com.cydara.cueme.platform.audio;

/**
 * A holder of the player lock: asked to give it up, and told how playing goes.
 */
public interface IPlayerCallback {
    /**
     * True when this holder gives the player lock up to the one asking.
     */
    boolean relinquishPlayerLock();

    void playerLockRelinquished();

    /**
     * Gets the player lock back after giving it up.
     */
    void playerLockReacquired(Object lock);

    void playStarted();

    void playStopped();

    void errorInPlaying(String error);
}
