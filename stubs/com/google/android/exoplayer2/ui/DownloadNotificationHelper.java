/*
 * STAND-IN for part of the ExoPlayer 2.10 API (com.google.android.exoplayer2), which the served
 * versions no longer have: only the members this project calls, playing through
 * android.media.MediaPlayer and downloading over plain HTTP.
 */
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import com.google.android.exoplayer2.offline.Download;

import java.util.List;

/** Builds the download notifications on a channel. */
public final class DownloadNotificationHelper {
    private final Context context;
    private final String channelId;

    public DownloadNotificationHelper(Context context, String channelId) {
        this.context = context.getApplicationContext();
        this.channelId = channelId;
    }

    public Notification buildProgressNotification(int smallIcon, PendingIntent contentIntent, String message,
            List<Download> downloads) {
        long total = 0;
        long done = 0;
        int active = 0;
        for (Download download : downloads) {
            if (download.state == Download.STATE_DOWNLOADING || download.state == Download.STATE_QUEUED) {
                active++;
                total += Math.max(download.contentLength, 0);
                done += download.getBytesDownloaded();
            }
        }
        Notification.Builder builder = builder(smallIcon, contentIntent, message, active > 0 ? "Downloading" : null)
                .setOngoing(true);
        if (active > 0) {
            builder.setProgress(100, total > 0 ? (int) (100 * done / total) : 0, total <= 0);
        }
        return builder.build();
    }

    public Notification buildDownloadCompletedNotification(int smallIcon, PendingIntent contentIntent, String message) {
        return builder(smallIcon, contentIntent, message, "Download completed").build();
    }

    public Notification buildDownloadFailedNotification(int smallIcon, PendingIntent contentIntent, String message) {
        return builder(smallIcon, contentIntent, message, "Download failed").build();
    }

    private Notification.Builder builder(int smallIcon, PendingIntent contentIntent, String message, String title) {
        return new Notification.Builder(context, channelId).setSmallIcon(smallIcon).setContentIntent(contentIntent)
                .setContentTitle(title).setContentText(message).setAutoCancel(true);
    }
}
