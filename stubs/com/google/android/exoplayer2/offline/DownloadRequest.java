/*
 * STAND-IN for part of the ExoPlayer 2.10 API (com.google.android.exoplayer2), which the served
 * versions no longer have: only the members this project calls, playing through
 * android.media.MediaPlayer and downloading over plain HTTP.
 */
package com.google.android.exoplayer2.offline;

import android.net.Uri;

/** What to download: an id, the URI and the app's own data. */
public final class DownloadRequest {
    public final String id;
    public final Uri uri;
    public final byte[] data;

    public DownloadRequest(String id, Uri uri, byte[] data) {
        this.id = id;
        this.uri = uri;
        this.data = data;
    }
}
