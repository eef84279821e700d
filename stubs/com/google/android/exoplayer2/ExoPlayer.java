/*
 * STAND-IN for part of the ExoPlayer 2.10 API (com.google.android.exoplayer2), which the served
 * versions no longer have: only the members this project calls, playing through
 * android.media.MediaPlayer and downloading over plain HTTP.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {
    void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState);

    void stop(boolean reset);

    void release();

    void seekTo(long positionMs);

    long getCurrentPosition();

    long getDuration();
}
