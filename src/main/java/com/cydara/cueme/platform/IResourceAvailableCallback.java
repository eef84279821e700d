package com.cydara.cueme.platform;

/**
 * Told when a shared device resource (camera, recorder, player) that it waits for becomes free,
 * or stays taken.
 */
public interface IResourceAvailableCallback {
    /**
     * The resource waited for has become free.
     */
    void resourceAvailable();

    /**
     * The resource stays taken, and the wait ends without it.
     */
    void resourceNotAvailable();
}
