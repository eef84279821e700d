package com.cydara.cueme.platform.audio;

/**
 * A holder of the recorder lock: asked to give it up, and told how recording goes.
 */
public interface IRecorderCallback {
    /**
     * True when this holder gives the recorder lock up to the one asking.
     */
    boolean relinquishRecorderLock();

    void recorderLockRelinquished();

    /**
     * Gets the recorder lock back after giving it up.
     */
    void recorderLockReacquired(Object lock);

    void recordStarted();

    void recordStopped();

    void errorInRecording(String error);
}
