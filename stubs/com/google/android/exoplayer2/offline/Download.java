/*
 * STAND-IN for part of the ExoPlayer 2.10 API (com.google.android.exoplayer2), which the served
 * versions no longer have: only the members this project calls, playing through
 * android.media.MediaPlayer and downloading over plain HTTP.
 */
package com.google.android.exoplayer2.offline;

/** A snapshot of one download. */
public final class Download {
    public static final int STATE_QUEUED = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_REMOVING = 5;

    public final DownloadRequest request;
    public final int state;
    /** The length in bytes, or -1 when unknown. */
    public final long contentLength;
    private final long bytesDownloaded;

    Download(DownloadRequest request, int state, long contentLength, long bytesDownloaded) {
        this.request = request;
        this.state = state;
        this.contentLength = contentLength;
        this.bytesDownloaded = bytesDownloaded;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    /** The share downloaded, 0 to 100, or -1 when the length is unknown. */
    public float getPercentDownloaded() {
        return contentLength > 0 ? 100f * bytesDownloaded / contentLength : -1;
    }
}
