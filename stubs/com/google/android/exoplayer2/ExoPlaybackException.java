/*
 * STAND-IN for part of the ExoPlayer 2.10 API (com.google.android.exoplayer2), which the served
 * versions no longer have: only the members this project calls, playing through
 * android.media.MediaPlayer and downloading over plain HTTP.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

/** A playback failure: from loading the source, from the renderer (the device's player), or memory. */
public final class ExoPlaybackException extends Exception {
    private final IOException sourceException;
    private final Exception rendererException;
    private final OutOfMemoryError outOfMemoryError;

    private ExoPlaybackException(String message, IOException source, Exception renderer, OutOfMemoryError memory) {
        super(message);
        sourceException = source;
        rendererException = renderer;
        outOfMemoryError = memory;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause.getMessage(), cause, null, null);
    }

    public static ExoPlaybackException createForRenderer(Exception cause) {
        return new ExoPlaybackException(cause.getMessage(), null, cause, null);
    }

    public IOException getSourceException() {
        return sourceException;
    }

    public Exception getRendererException() {
        return rendererException;
    }

    public OutOfMemoryError getOutOfMemoryError() {
        return outOfMemoryError;
    }
}
