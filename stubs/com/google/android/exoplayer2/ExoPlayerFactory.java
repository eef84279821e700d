/*
 * STAND-IN for part of the ExoPlayer 2.10 API (com.google.android.exoplayer2), which the served
 * versions no longer have: only the members this project calls, playing through
 * android.media.MediaPlayer and downloading over plain HTTP.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    /**
     * Unlike ExoPlayer, this ignores the track selector.
     */
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        return new SimpleExoPlayer(context);
    }
}
