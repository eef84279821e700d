/*
 * Runs downloads as a foreground service built on ExoPlayer's DownloadService, but only while
 * CuemeMediaHelper can supply a download manager. When that lookup yields null, onCreate and
 * onStartCommand stop the service without running the library's own setup and set
 * destorySilently_, so onDestroy also skips the library teardown. Otherwise the base class drives
 * downloads, and this class reports them through local broadcasts: progress for each download
 * whenever the foreground notification is rebuilt, state on each change, and id plus state on
 * removal. Completed and failed downloads also get their own notification, which opens
 * DeepLinkActivity with a JSON payload.
 */
package com.cydara.eva.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.ui.DownloadNotificationUtil;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;
import com.cydara.cueme.deeplink.DeepLinkActivity;
import com.cydara.mmi.browser.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CuemeDownloadService extends DownloadService {

    /**
     * Created in both branches of onCreate, because the shutdown branch builds a foreground
     * notification before anything else runs.
     */
    private DownloadNotificationHelper notificationHelper;
    private static final String CHANNEL_ID = "download_channel";
    private static final int JOB_ID = 1;
    private static final int FOREGROUND_NOTIFICATION_ID = 1;
    private DownloadNotificationUtil downloadNotificationUtil;
    private static final int REQUEST_CODE = 1001;
    /**
     * Static, and starts at 2 so that per-download notifications never reuse the foreground id 1.
     * The constructor resets it, so a new service instance posts ids 2, 3, … again and replaces
     * earlier notifications that used the same id.
     */
    private static int nextNotificationId = 2;
    /**
     * Set when the service stops itself because no download manager exists. It tells onDestroy to
     * skip super.onDestroy, since super.onCreate never ran in that case.
     */
    private boolean destorySilently_ = false;

    public CuemeDownloadService() {
        // Registers the fixed foreground id, the library's default refresh interval and the
        // channel whose visible name comes from the string resource.
        super(FOREGROUND_NOTIFICATION_ID, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                CHANNEL_ID, R.string.exo_download_notification_channel_name);
        nextNotificationId = 2;
    }

    @Override
    public void onCreate() {
        DownloadManager downloadManager = getDownloadManager();
        // A null manager is the signal, used here and in onStartCommand and onDestroy, that the
        // media helper is not ready.
        if( downloadManager == null ) {
            log("CuemeDownloadService : onCreate() : app is not running, terminating service...");
            notificationHelper = new DownloadNotificationHelper(this, CHANNEL_ID);
            List<Download> emptyDownloadList = new ArrayList<>();
            // Calls startForeground with an empty download list before stopping, so that a start
            // through startForegroundService still meets the platform rule that such a service
            // must call startForeground.
            startForeground( FOREGROUND_NOTIFICATION_ID, getForegroundNotification(emptyDownloadList) );
            destorySilently_ = true;
            stopForeground(true);
            stopSelf();
            log("CuemeDownloadService : onCreate() : app is not running, terminating service...done");
        } else {
            log("CuemeDownloadService : onCreate() : starting download service.");
            super.onCreate();
            notificationHelper = new DownloadNotificationHelper(this, CHANNEL_ID);
        }
    }

    @Override
    protected DownloadManager getDownloadManager() {
        DownloadManager downloadManager = null;
        try {
            downloadManager = CuemeMediaHelper.getInstance().getDownloadManager();
        } catch (Exception|Error e) {
        }
        return downloadManager;
    }

    @Nullable
    @Override
    protected PlatformScheduler getScheduler() {
        // PlatformScheduler relies on JobScheduler, which exists from API 21. Below that, null
        // means no scheduler is used to resume downloads.
        return Util.SDK_INT >= 21 ? new PlatformScheduler(this, JOB_ID) : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY is the default result and is also returned on the shutdown path or if
        // the base call throws, so the system does not recreate the service by itself.
        int toReturn = Service.START_NOT_STICKY;
        try {
            if( getDownloadManager() == null ) {
                log("CuemeDownloadService : onStartCommand() : app is not ready. stopping the service...");
                destorySilently_ = true;
                stopForeground(true);
                stopSelf();
                log("CuemeDownloadService : onStartCommand() : app is not ready. stopping the service...done");
            } else {
                toReturn = super.onStartCommand(intent, flags, startId);
            }
        } catch (RuntimeException ignored) {
        } catch (Exception|Error e) {
        }
        return toReturn;
    }

    @Override
    public void onDestroy() {
        log("CuemeDownloadService : onDestroy() : begin");
        try {
            // The null check also covers an instance whose manager disappeared after a normal
            // start. The flag is cleared before returning.
            if(destorySilently_ || getDownloadManager() == null ) {
                log("CuemeDownloadService : onDestroy() : destorying silently...");
                stopForeground(true);
                destorySilently_ = false;
                log("CuemeDownloadService : onDestroy() : destorying silently...done");
                return;
            }
            super.onDestroy();
        } catch (RuntimeException ignored) {
        } catch (Exception|Error e) {
        }
        log("CuemeDownloadService : onDestroy() : end");
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads) {

        // The base service calls this each time it refreshes the foreground notification, so it
        // also serves as the periodic progress broadcast. It sends one intent per non-null
        // download with a request, and a failure for one download is logged without stopping the
        // others.
        if(downloads != null ) {
            if(downloads.size() > 0) {
                for (int i = 0; i < downloads.size(); i++) {
                    Download d = downloads.get(i);
                    if (d != null && d.request != null) {
                        try {
                            Intent intent = new Intent("CUEME_DOWNLOAD_PROGRESS_MESSAGE");
                            intent.putExtra("url", d.request.id);
                            intent.putExtra("state", d.state);
                            if(d.request.data != null)
                                intent.putExtra("originalRequestData", Util.fromUtf8Bytes(d.request.data, 0, d.request.data.length));
                            intent.putExtra("contentLength", d.contentLength);
                            intent.putExtra("percentDownloaded", d.getPercentDownloaded());
                            intent.putExtra("bytesDownloaded", d.getBytesDownloaded());
                            LocalBroadcastManager.getInstance(CuemeDownloadService.this).sendBroadcast(intent);
                        } catch (Exception e) {
                            logError("getForegroundNotification() : sending broadcast event exception : " + d.request.id + " exception = " + e);
                        } catch (Error e) {
                            logError("getForegroundNotification() : sending broadcast event exception : " + d.request.id + " exception = " + e);
                        }
                    }
                }
            }
        }

        // A null or empty list still reaches the helper, which builds the progress notification
        // from whatever list it is given.
        return notificationHelper.buildProgressNotification(
                R.drawable.bvc_exo_player_notification_download,
                null,
                null,
                downloads);
    }

    /**
     * Returns the last path segment after stripping one trailing slash: "a/b/clip.mp4/" gives
     * "clip.mp4", "clip" gives "clip", a blank string gives null, and null gives null.
     */
    private String getFileName(String url) {

        String toReturn = url;
        if( url != null ) {
            try {
                if( url.trim().length() > 0) {
                    if (url.endsWith("/")) {
                        url = url.substring(0, url.length() - 1);
                    }
                    int lIdx = url.lastIndexOf('/');
                    if( lIdx != -1 ) {
                        toReturn = url.substring( (lIdx + 1) );
                    } else {
                        toReturn = url;
                    }
                } else {
                    toReturn = null;
                }
            } catch (Exception e) {
            }
        }
        return toReturn;
    }

    @Override
    protected void onDownloadChanged(Download download) {
        String title = null;
        // Get title from the request data of the download.
        if (download != null) {
            try {
                String reqData;
                // If the request data is null or not JSON, the exception leaves title null.
                // optString returns "" rather than null when "title" is absent, so an empty title
                // is kept and the file-name fallback is skipped.
                reqData = Util.fromUtf8Bytes(download.request.data, 0, download.request.data.length);
                if( reqData != null ) {
                    JSONObject asset = new JSONObject(reqData);
                    if (asset != null) {
                        title = asset.optString("title");
                    }
                }
            } catch (Exception e) {
            }
        }
        if( title == null ) {
            title = getFileName(download.request.id);
        }
        Download d = download;
        if (d != null && d.request != null) {
            try {
                // This broadcast is sent for every state change, while notifications are posted
                // only for completed and failed states.
                Intent intent = new Intent("CUEME_DOWNLOAD_ONCHANGE_EVENTS");
                intent.putExtra("id", d.request.id);
                intent.putExtra("state", d.state);
                LocalBroadcastManager.getInstance(CuemeDownloadService.this).sendBroadcast(intent);
            } catch (Exception e) {
                logError("onDownloadChanged() : sending broadcast event exception : " + d.request.id + " exception = " + e);
            } catch (Error e) {
                logError("onDownloadChanged() : sending broadcast event exception : " + d.request.id + " exception = " + e);
            }
        }
        Notification notification;
        if (download.state == Download.STATE_COMPLETED) {
            notification = notificationHelper.buildDownloadCompletedNotification(
                    R.drawable.bvc_exo_player_notification_download_done,
                    createContentIntent(),
                    title);
        } else if (download.state == Download.STATE_FAILED) {
            notification =
                    notificationHelper.buildDownloadFailedNotification(
                            R.drawable.bvc_exo_player_notification_download_done,
                            createContentIntent(),
                            title);
        } else {
            // Any other state (queued, downloading, stopped and so on) posts no notification.
            return;
        }
        // Each completed or failed download gets a fresh id, so these notifications stack instead
        // of replacing one another.
        NotificationUtil.setNotification(this, nextNotificationId++, notification);
    }

    @Override
    protected void onDownloadRemoved(Download download) {
        Download d = download;
        if (d != null && d.request != null) {
            try {
                Intent intent = new Intent("CUEME_DOWNLOAD_REMOVE_EVENTS");
                intent.putExtra("id", d.request.id);
                intent.putExtra("state", d.state);
                LocalBroadcastManager.getInstance(CuemeDownloadService.this).sendBroadcast(intent);
            } catch (Exception e) {
                logError("onDownloadRemoved() : sending broadcast event exception : " + d.request.id + " exception = " + e);
            } catch (Error e) {
                logError("onDownloadRemoved() : sending broadcast event exception : " + d.request.id + " exception = " + e);
            }
        }
        // The broadcast goes out first, and then the base class handles the removal.
        super.onDownloadRemoved(download);
    }

    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(this, DeepLinkActivity.class);
        // The flags travel as a JSON string set as the intent's data URI, so the receiving
        // activity has to parse the URI text as JSON.
        JSONObject deeplinkData = new JSONObject();
        try {
            deeplinkData.putOpt("offlineDownloader", true);
            deeplinkData.putOpt("user_tapped", true);
            deeplinkData.put("bring_to_foreground", true);
        } catch (Exception e) {
        }
        Uri uri = Uri.parse(deeplinkData.toString());
        openUI.setData(uri);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fixed request code with FLAG_CANCEL_CURRENT means each call cancels the earlier
        // pending intent for this same target and creates a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    private void log(String msg) {
    }

    private void logError(String msg) {
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            log("CuemeDownloadService : onTaskRemoved() : releasing downloads...");
            // The base handling runs first, then the service stops itself and leaves the
            // foreground when the app's task is removed.
            super.onTaskRemoved(rootIntent);
            stopForeground(true);
            stopSelf();
            log("CuemeDownloadService : onTaskRemoved() : releasing downloads...done");
        } catch (Exception e) {
            logError("CuemeDownloadService : onTaskRemoved() : releasing downloads...exception " + e);
        } catch (Error e) {
            logError("CuemeDownloadService : onTaskRemoved() : releasing downloads...error " + e);
        }
    }
}
