package com.cydara.cueme.platform.camera;

/**
 * A holder of the camera lock, asked to give it up when another one wants the camera.
 */
public interface ICameraCallback {
    /** True when the holder gives up the lock to the one asking. */
    boolean relinquishCameraLock();

    void cameraLockRelinquished();

    /**
     * Gets the camera lock back, as the object given, after giving it up.
     */
    void cameraLockReacquired(Object lock);

    void cameraReleased();
}
