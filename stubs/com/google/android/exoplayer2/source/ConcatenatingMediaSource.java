/*
 * STAND-IN for part of the ExoPlayer 2.10 API (com.google.android.exoplayer2), which the served
 * versions no longer have: only the members this project calls, playing through
 * android.media.MediaPlayer and downloading over plain HTTP.
 */
package com.google.android.exoplayer2.source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sources played one after the other. */
public final class ConcatenatingMediaSource implements MediaSource {
    final List<MediaSource> sources = new ArrayList<>();

    public ConcatenatingMediaSource(MediaSource... sources) {
        this.sources.addAll(Arrays.asList(sources));
    }

    /** The progressive sources in play order, nested concatenations flattened. */
    public List<ProgressiveMediaSource> playlist() {
        List<ProgressiveMediaSource> items = new ArrayList<>();
        for (MediaSource source : sources) {
            if (source instanceof ConcatenatingMediaSource) {
                items.addAll(((ConcatenatingMediaSource) source).playlist());
            } else if (source instanceof ProgressiveMediaSource) {
                items.add((ProgressiveMediaSource) source);
            }
        }
        return items;
    }
}
