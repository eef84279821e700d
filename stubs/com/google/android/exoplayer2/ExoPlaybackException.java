/*
 * STAND-IN for part of the ExoPlayer 2.10 API (com.google.android.exoplayer2), which the served
 * versions no longer have: only the members this project calls, playing through
 * android.media.MediaPlayer and downloading over plain HTTP.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

/** A playback failure: from loading the source, from the renderer (the device's player), or memory. */
public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_OUT_OF_MEMORY = 4;

    /** Which of the three the failure is; only its own cause may be asked for. */
    public final int type;
    private final IOException sourceException;
    private final Exception rendererException;
    private final OutOfMemoryError outOfMemoryError;

    private ExoPlaybackException(int type, String message, IOException source, Exception renderer, OutOfMemoryError memory) {
        super(message);
        this.type = type;
        sourceException = source;
        rendererException = renderer;
        outOfMemoryError = memory;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause.getMessage(), cause, null, null);
    }

    public static ExoPlaybackException createForRenderer(Exception cause) {
        return new ExoPlaybackException(TYPE_RENDERER, cause.getMessage(), null, cause, null);
    }

    public IOException getSourceException() {
        check(TYPE_SOURCE);
        return sourceException;
    }

    public Exception getRendererException() {
        check(TYPE_RENDERER);
        return rendererException;
    }

    public OutOfMemoryError getOutOfMemoryError() {
        check(TYPE_OUT_OF_MEMORY);
        return outOfMemoryError;
    }

    private void check(int expected) {
        if (type != expected) {
            throw new IllegalStateException("Not a failure of type " + expected);
        }
    }
}
