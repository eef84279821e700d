/*
 * Runs a media browser service that plays a queue drawn from the shared music library through a
 * media session, and keeps the device and Wi-Fi awake while audio plays. onCreate builds the
 * session with an inner callback, a notification manager, and a player adapter whose listener
 * reports playback state back into this class. Commands from session controllers reach the
 * callback, which keeps a queue list, a lookup map by media id and a current index, prepares
 * metadata and hands it to the player. The listener mirrors each state into the session, moves the
 * service into or out of the foreground with a notification, and acquires or releases the wake and
 * Wi-Fi locks. Most work is skipped once teardown has begun or when the library supplied no app
 * context or logger.
 */
package com.cydara.eva.media.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.eva.media.content.MusicLibrary;
import com.cydara.eva.media.notifications.MediaNotificationManager;
import com.cydara.eva.media.players.MediaPlayerAdapter;
import com.cydara.mmi.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MusicService extends MediaBrowserServiceCompat {

    private static final String TAG = MusicService.class.getSimpleName();

    /** wake lock and wake lock timeout params */
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Both locks are static, so they outlive a single service instance; setWakeMode releases any
     * lock left from an earlier instance before creating new ones.
     */
    private static WifiManager.WifiLock wifiLock = null;
    /**
     * Timeout in milliseconds for the wake lock: 60000 ms is one minute, after which the system
     * drops the lock on its own until stayAwake(true) acquires it again on a later playing or
     * buffering state.
     */
    private static final int WAKE_LOCK_TIMEOUT = 60000;

    /**
     * Created in onCreate and set to null during teardown; the session callbacks use it without a
     * null check.
     */
    private MediaSessionCompat mSession;

    /**
     * Built in onCreate as a MediaPlayerAdapter, which the custom actions rely on when they cast
     * it.
     */
    private PlayerAdapter mPlayback;
    private MediaNotificationManager mMediaNotificationManager;
    private MediaSessionCallback mCallback;
    private IApplicationContext mAppContext_ = null;
    private Logger mLogger_ = null;
    /**
     * Set at the start of teardown so that later playback-state callbacks clear the notification
     * instead of posting one.
     */
    private boolean isDestroying_ = false;

    /**
     * True once startForegroundService has been issued, so it is issued once per started period;
     * cleared whenever the service stops itself or is destroyed.
     */
    private boolean mServiceInStartedState;

    @Override
    public void onCreate() {
        super.onCreate();

        // These first reads serve only the check below; the same values are read again after the
        // session is set up.
        mAppContext_ = MusicLibrary.getInstance().getAppContext();
        mLogger_ = MusicLibrary.getInstance().getLogger();

        // At this point the notification manager field is still null, so clearMediaNotification
        // cancels the notification id directly through the system service.
        if (mAppContext_ == null && mLogger_ == null) {
            logError("MusicService : onCreate() : app is not running.");
            clearMediaNotification();
        }

        isDestroying_ = false;

        // Create a MediaSessionCompat
        mSession = new MediaSessionCompat(this, "MusicService");

        // Set callback for the media session.
        mCallback = new MediaSessionCallback();
        mSession.setCallback(mCallback);
        // Declares that the session accepts media buttons, transport controls and queue add/remove
        // commands, which route to MediaSessionCallback.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Publishes the session token to connecting browsers; getSessionToken reads it back later
        // when notifications are built.
        setSessionToken(mSession.getSessionToken());
        mSession.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);

        mAppContext_ = MusicLibrary.getInstance().getAppContext();
        mLogger_ = MusicLibrary.getInstance().getLogger();

        mMediaNotificationManager = new MediaNotificationManager(mAppContext_, this, MusicLibrary.getInstance(), mLogger_);

        // The MediaPlayerListener passed here is the path by which player state reaches
        // onPlaybackStateChange.
        mPlayback = new MediaPlayerAdapter(mAppContext_, this, new MediaPlayerListener(), mLogger_);
        ((MediaPlayerAdapter) mPlayback).initializeMediaPlayer();
        MusicLibrary.getInstance().setExoPlayerInstance(((MediaPlayerAdapter) mPlayback).getExoPlayer());

        // On a first creation no lock is held, so this only creates the locks without acquiring
        // them.
        setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
    }

    /**
     * Rebuilds both locks for the given wake mode: it releases any existing locks while
     * remembering whether the wake lock was held, creates fresh non-reference-counted locks, then
     * calls stayAwake with that remembered flag so a held lock stays held across the swap.
     */
    private void setWakeMode(Context context, int mode) {
        boolean wasHeld = false;
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wasHeld = true;
                wakeLock.release();
            }

            wakeLock = null;

            if (wifiLock != null) {
                if (wifiLock.isHeld()) wifiLock.release();
            }

            wifiLock = null;
        }

        // Without the WAKE_LOCK permission neither lock is created, so both stay null and
        // stayAwake only logs.
        if (context.getPackageManager().checkPermission(
                android.Manifest.permission.WAKE_LOCK,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            PowerManager pm = ((PowerManager) context
                    .getSystemService(Context.POWER_SERVICE));
            if (pm != null) {
                // ON_AFTER_RELEASE is combined with the caller's mode (PARTIAL_WAKE_LOCK from
                // onCreate); the tag is prefixed with the package name.
                wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | mode, context.getPackageName() + ":EVAWakeLock");
                // Non-reference-counted, so one release undoes any number of acquires.
                wakeLock.setReferenceCounted(false);
            } else {
                logError("Unable to acquire WAKE_LOCK due to a null power manager");
            }

            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, context.getPackageName() + ":EVAWifiLock");
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                }
            } else {
                logError("Unable to acquire WIFI_LOCK due to a null wifi manager");
            }
        } else {
            logError("Unable to acquire WAKE_LOCK due to missing manifest permission");
        }

        // On a first call wasHeld is false and the new locks are not held, so nothing changes.
        stayAwake(wasHeld);
    }

    /**
     * Keeps the device awake
     *
     * @param awake
     *            whether to keep the device awake
     */
    @SuppressLint("Wakelock")
    protected void stayAwake(boolean awake) {
        // Each acquire and release is guarded by isHeld, so repeated calls with the same flag do
        // nothing; the Wi-Fi lock is handled only when a wake lock exists.
        if (wakeLock == null) {
            logError("stayAwake() : wakeLock is null.");
        } else {
            log("MusicService : stayAwake() : awake=" + awake + " isWakeLockHeld=" + wakeLock.isHeld() + " isWifiLockHeld=" + (wifiLock != null ? wifiLock.isHeld() : null));
            if (awake && !wakeLock.isHeld()) {
                log("MusicService : stayAwake() : acquire wakeLock...");
                // Acquired with a timeout, unlike the Wi-Fi lock below, which stays held until
                // stayAwake(false).
                wakeLock.acquire(WAKE_LOCK_TIMEOUT);
                log("MusicService : stayAwake() : acquire wakeLock...done");
            } else if (!awake && wakeLock.isHeld()) {
                log("MusicService : stayAwake() : releasing wakeLock...");
                wakeLock.release();
                log("MusicService : stayAwake() : releasing wakeLock...done");
            }

            if (wifiLock == null) {
                logError("stayAwake() : wifiLock is null.");
            } else {
                if (awake && !wifiLock.isHeld()) {
                    log("MusicService : stayAwake() : acquire wifiLock...");
                    wifiLock.acquire();
                    log("MusicService : stayAwake() : acquire wifiLock...done");
                } else if (!awake && wifiLock.isHeld()) {
                    log("MusicService : stayAwake() : releasing wifiLock...");
                    wifiLock.release();
                    log("MusicService : stayAwake() : releasing wifiLock...done");
                }
            }
        }
    }

    /**
     * Delegates to the notification manager's onDestroy when one exists; otherwise cancels
     * NOTIFICATION_ID through the system NotificationManager. The teardown methods null the
     * manager before calling this, so there it takes the direct-cancel path.
     */
    private void clearMediaNotification() {

        log("MusicService : clearMediaNotification() : begin");
        if (mMediaNotificationManager != null) {
            mMediaNotificationManager.onDestroy();
        } else {
            log("MusicService : clearMediaNotification() : clearing notification...");
            NotificationManager notificationManager = 
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(MediaNotificationManager.NOTIFICATION_ID);
            }
            log("MusicService : clearMediaNotification() : clearing notification...done");
        }
        log("MusicService : clearMediaNotification() : end");

    }

    /**
     * Only logs; binding is handled by the base class.
     */
    @Override public IBinder onBind(Intent intent) {
        log("MusicService : onBind() : begin : intent=" + intent);
        return super.onBind(intent);
    }

    /**
     * Teardown when the user removes the app's task: player, session, notification and locks are
     * released in that order. Any Exception or Error is caught and logged, and the finally block
     * still leaves the foreground and stops the service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        log("MusicService : onTaskRemoved() : begin");
        try {
            // Set before stopping the player so that any state callback arriving afterwards takes
            // the clearing branch in onPlaybackStateChange.
            isDestroying_ = true;
            // stop playing
            if (mPlayback != null) {
                mPlayback.stop(true);
                // Nulling the player makes the listener skip notification work for any later
                // state.
                mPlayback = null;
            }

            // release session.
            if (mSession != null) {
                mSession.release();
                mSession = null;
            }

            if (mMediaNotificationManager != null) {
                mMediaNotificationManager.onDestroy();
                mMediaNotificationManager = null;
            }

            clearMediaNotification();

            stayAwake(false);

            super.onTaskRemoved(rootIntent);

        } catch (Exception enfe) {
            logError("MusicService : onTaskRemoved() : exception " + enfe.getMessage());
        } catch (Error nferr) {
            logError("MusicService : onTaskRemoved() : error " + nferr.getMessage());
        } finally {
            stopForeground(true);

            stopSelf();
        }
        log("MusicService : onTaskRemoved() : end");
    }

    /**
     * Same teardown as onTaskRemoved, plus clearing the started flag, but without stopForeground
     * or stopSelf. super.onDestroy sits inside the try, so it is skipped if an earlier step
     * throws.
     */
    @Override
    public void onDestroy() {
        log("MusicService : onDestroy() : begin", true);

        try {
            isDestroying_ = true;
            mServiceInStartedState = false;

            // stop playing
            if (mPlayback != null) {
                log("MusicService : onDestroy() : stopping player...");
                mPlayback.stop(true);
                log("MusicService : onDestroy() : stopping player...done");
                mPlayback = null;
            }

            // release session.
            if (mSession != null) {
                log("MusicService : onDestroy() : releasing media session...");
                mSession.release();
                mSession = null;
                log("MusicService : onDestroy() : releasing media session...done");
            }

            if (mMediaNotificationManager != null) {
                mMediaNotificationManager.onDestroy();
                mMediaNotificationManager = null;
            }

            clearMediaNotification();

            stayAwake(false);

            super.onDestroy();

        } catch (Exception enfe) {
            logError("MusicService : onDestroy() : exception " + enfe.getMessage(), true);
        } catch (Error nferr) {
            logError("MusicService : onDestroy() : error " + nferr.getMessage(), true);
        }
        log("MusicService : onDestroy() : end");
    }

    /**
     * Leaves the foreground (removing its notification), stops the service and clears the started
     * flag so the next playing state issues startForegroundService again.
     */
    void moveServiceOutOfStartedState(PlaybackStateCompat state) {
        stopForeground(true);
        stopSelf();
        mServiceInStartedState = false;
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(
            @NonNull String clientPackageName,
            int clientUid,
            Bundle rootHints) {
        // Every client gets the same root with no extras, whatever its package or uid.
        return new BrowserRoot(MusicLibrary.getRoot(), null);
    }

    @Override
    public void onLoadChildren(
            @NonNull final String parentMediaId,
            @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        log("MusicService : onLoadChildren() : begin : parentMediaId=" + parentMediaId);
        // The same item list from the library is sent synchronously for any parent id; the id is
        // only logged.
        result.sendResult(MusicLibrary.getInstance().getMediaItems());
    }

    /**
     * Handles session commands over a queue kept in two forms: an ordered list for indexing and a
     * map for lookup by media id. The current index is -1 when no position has been set, and
     * prepared metadata is cached until a skip clears it so onPlay prepares again.
     */
    public class MediaSessionCallback extends MediaSessionCompat.Callback {

        private final List<MediaSessionCompat.QueueItem> mPlaylist = new ArrayList<>();
        /**
         * Keyed by the media id string; because queue ids come from Long.parseLong, ids must be
         * decimal numbers.
         */
        private final Map<String, MediaSessionCompat.QueueItem> mPlaylistMap_ = new TreeMap<>();
        private int mQueueIndex = -1;
        private MediaMetadataCompat mPreparedMedia;

        /**
         * Empties the queue and pushes the empty list to the session; the index becomes 0, not -1,
         * so later guards rely on the list being empty.
         */
        private void clearPlaylist() {
            mPlaylist.clear();
            mPlaylistMap_.clear();
            mQueueIndex = 0;
            mSession.setQueue(mPlaylist);
        }

        /**
         * Rebuilds the queue in the library's playlist order, skipping ids with no metadata; a
         * null or empty order leaves the current queue as it was. The index is kept rather than
         * clamped, and onPrepare's modulo wraps it later: index 5 with a new queue of 3 prepares
         * item 5 % 3 = 2.
         */
        private void populateFromMusicLibrary() {
            log("MusicService : populateFromMusicLibrary() : begin");
            List<String> playlist = MusicLibrary.getInstance().getPlaylistOrder();

            if (playlist != null && !playlist.isEmpty()) {
                log("MusicService : populateFromMusicLibrary() : begin : playlist.size=" + playlist.size());
                // clear existing playlist
                mPlaylist.clear();
                mPlaylistMap_.clear();

                mQueueIndex = mQueueIndex == -1 ? 0 : mQueueIndex;
                for (String mediaId : playlist) {
                    MediaMetadataCompat metadata = MusicLibrary.getInstance().getMediaMetadataCompat(mediaId);
                    if (metadata != null) {

                        // Long.parseLong throws NumberFormatException on a non-numeric id, ending
                        // the rebuild at that point.
                        final MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(metadata.getDescription(), Long.parseLong(mediaId));
                        mPlaylist.add(queueItem);
                        // If an id repeats in the order, the list holds both entries while the map
                        // keeps only the last.
                        mPlaylistMap_.put(mediaId, queueItem);
                    }
                }
                mSession.setQueue(mPlaylist);
            }
            log("MusicService : populateFromMusicLibrary() : end : queue.size=" + mPlaylist.size()
                + " index=" + mQueueIndex);
        }

        /**
         * Appends the item at the end unless its media id is already in the map; the first item
         * added moves the index from -1 to 0.
         */
        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            String mediaId = description.getMediaId();
            CharSequence title = description.getTitle();

            log("MusicService : onAddQueueItem() : begin : adding mediaId" + mediaId
                + " title=" + title + " queue.size=" + mPlaylist.size() + " index=" + mQueueIndex);

            if (!mPlaylistMap_.containsKey(mediaId)) {
                final MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(description, Long.parseLong(mediaId));
                mPlaylist.add(queueItem);
                mPlaylistMap_.put(mediaId, queueItem);
                mQueueIndex = mQueueIndex == -1 ? 0 : mQueueIndex;
                mSession.setQueue(mPlaylist);
            } else {
                log("MusicService : onAddQueueItem() : already exist mediaId=" + mediaId);
            }
            log("MusicService : onAddQueueItem() : end : queue.size=" + mPlaylist.size()
                + " index=" + mQueueIndex);
        }

        /**
         * Removes by media id and adjusts the index. Queue [a,b,c] with index 1: removing b
         * (position 1) resets the index to 0; removing c (position 2) keeps 1. Removing the last
         * item sets -1. An unknown id gives position -1, which only changes an index of -1 into 0.
         */
        @Override
        public void onRemoveQueueItem(MediaDescriptionCompat description) {

            String mediaId = description.getMediaId();
            CharSequence title = description.getTitle();
            log("MusicService : onRemoveQueueItem() : begin : removing mediaId " + mediaId
                + " title=" + title + " queue.size=" + mPlaylist.size() + " index=" + mQueueIndex);

            int itemIndex = -1;
            MediaSessionCompat.QueueItem removedItem = mPlaylistMap_.remove(mediaId);
            if (removedItem != null) {
                itemIndex = mPlaylist.indexOf(removedItem);
                mPlaylist.remove(removedItem);
                mQueueIndex = mPlaylist.isEmpty() ? -1 : mQueueIndex;
            }
            // if the current item was removed, reset to beginning of playlist
            if (mQueueIndex == itemIndex) {
                mQueueIndex = 0;
            }

            mSession.setQueue(mPlaylist);
            log("MusicService : onRemoveQueueItem() : end : queue.size=" + mPlaylist.size()
                + " index=" + mQueueIndex);
        }

        /**
         * Selects a queued item by media id and prepares its metadata without starting playback.
         * It returns early only when the index is negative and the queue is empty; an id missing
         * from the map or list is logged and leaves the index and prepared metadata unchanged.
         */
        @Override public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            log("MusicService : onPrepareFromMediaId() : begin : mediaId=" + mediaId);

            if ((mQueueIndex < 0) && mPlaylist.isEmpty()) {
                // nothing to play.
                log("MusicService : onPrepareFromMediaId() :  playlist is empty : nothing play.");
                return;
            }

            int itemIndex = -1;
            MediaSessionCompat.QueueItem selectedItem = mPlaylistMap_.get(mediaId);
            if (selectedItem != null && mPlaylist.contains(selectedItem)) {
                itemIndex = mPlaylist.indexOf(selectedItem);
            }
            if (itemIndex < 0) {
                logError("MusicService : onPrepareFromMediaId() : unable to find mediaId="
                    + mediaId + " queue.size=" + mPlaylist.size() + " index=" + mQueueIndex);
                return;
            }
            mQueueIndex = itemIndex;
            // indexOf already returns a position below the queue size, so this modulo leaves the
            // value as it is.
            mQueueIndex = (mQueueIndex % mPlaylist.size());
            CharSequence title = mPlaylist.get(mQueueIndex).getDescription().getTitle();
            log("MusicService : onPrepareFromMediaId() : mediaId=" + mediaId
                + " title=" + title + " queue.size=" + mPlaylist.size() + " index=" + mQueueIndex);

            // prepare metadata...
            mPreparedMedia = MusicLibrary.getInstance().getMetadata(MusicService.this, mediaId);
            mSession.setMetadata(mPreparedMedia);

            // Activating the session lets controllers and the system see it as the current player.
            if (!mSession.isActive()) {
                mSession.setActive(true);
            }
            log("MusicService : onPrepareFromMediaId() : end");
        }

        @Override public void onPlayFromMediaId(String mediaId, Bundle extras) {
            log("MusicService : onPlayFromMediaId() : begin : mediaId=" + mediaId);

            if (!isAppRunning()) {
                log("MusicService : onPrepare() : app is not running.");
                return;
            }

            // Prepares first so onPlay finds metadata ready and skips its own onPrepare.
            onPrepareFromMediaId(mediaId, extras);
            onPlay();

            log("MusicService : onPlayFromMediaId() : end");
        }

        /**
         * The URI and search variants, like captioning below, only log and change no state.
         */
        @Override public void onPrepareFromUri(Uri uri, Bundle extras) {
            log("MusicService : onPrepareFromUri() : begin : uri=" + uri);
            log("MusicService : onPrepareFromUri() : Implementation not available!");
            log("MusicService : onPrepareFromUri() : end");
        }

        @Override public void onPlayFromUri(Uri uri, Bundle extras) {
            log("MusicService : onPlayFromUri() : begin : uri=" + uri);
            log("MusicService : onPlayFromUri() : Implementation not available!");
            log("MusicService : onPlayFromUri() : end");
        }

        @Override public void onPrepareFromSearch(String query, Bundle extras) {
            log("MusicService : onPrepareFromSearch() : begin : query=" + query);
            log("MusicService : onPrepareFromSearch() : Implementation not available!");
            log("MusicService : onPrepareFromSearch() : end");
        }

        @Override public void onPlayFromSearch(final String query, final Bundle extras) {
            log("MusicService : onPlayFromSearch() : begin : query=" + query);
            log("MusicService : onPlayFromSearch() : Implementation not available!");
            log("MusicService : onPlayFromSearch() : end");
        }

        /**
         * Prepares the item at the current index. The index is wrapped into range first, e.g.
         * index 4 in a queue of 3 becomes 1, then stored back.
         */
        @Override public void onPrepare() {
            log("MusicService : onPrepare() : begin");

            if (mQueueIndex < 0 || mPlaylist.isEmpty()) {
                // nothing to play.
                logError("MusicService : MediaSessionCallback#onPrepare() :  playlist is empty : nothing play.");
                return;
            }

            if (!isAppRunning()) {
                log("MusicService : onPrepare() : app is not running.");
                return;
            }

            mQueueIndex = (mQueueIndex % mPlaylist.size());

            String mediaId = mPlaylist.get(mQueueIndex).getDescription().getMediaId();
            CharSequence title = mPlaylist.get(mQueueIndex).getDescription().getTitle();
            log("MusicService : onPrepare() : mediaId=" + mediaId
                + " title=" + title + " queue.size=" + mPlaylist.size() + " index=" + mQueueIndex);

            // set metadata
            mPreparedMedia = MusicLibrary.getInstance().getMetadata(MusicService.this, mediaId);
            mSession.setMetadata(mPreparedMedia);

            if (!mSession.isActive()) {
                mSession.setActive(true);
            }
            log("MusicService : onPrepare() : end");

        }

        /**
         * Plays the prepared metadata, preparing it first when a skip or fresh start left none.
         * The resulting state changes return through MediaPlayerListener, which handles the
         * foreground and locks.
         */
        @Override public void onPlay() {
            if (!isReadyToPlay()) {
                // nothing to play.
                log("MusicService : onPlay() : nothing to play.");
                return;
            }

            if (!isAppRunning()) {
                log("MusicService : onPlay() : app is not running.");
                return;
            }

            if (mPreparedMedia == null) {
                onPrepare();
            }

            // onPrepare may leave this null if its guards return early or the library gives no
            // metadata.
            if (mPreparedMedia == null) {
                log("MusicService : onPlay() : prepared media is null. nothing to play here.");
                return;
            }

            mPlayback.playFromMedia(mPreparedMedia);
            log("MusicService : onPlay() : media session active.");

        }

        @Override public void onPause() {
            log("MusicService : onPause() : media session paused.");

            if (isAppRunning()) {
                mPlayback.pause();
            }
        }


        @Override public void onStop() {
            log("MusicService : onStop() : media session stopped.");

            if (isAppRunning()) {
                // Passes false, unlike the teardown methods, which pass true; the session is then
                // deactivated.
                mPlayback.stop(false);
                mSession.setActive(false);
            }
        }

        @Override public void onSkipToNext() {
            log("MusicService : onSkipToNext() : skip to next.");

            if (isAppRunning() && !mPlaylist.isEmpty()) {
                // Pre-increments and wraps: index 2 in a queue of 3 becomes 3 % 3 = 0, the first
                // item.
                mQueueIndex = (++mQueueIndex % mPlaylist.size());
                mPreparedMedia = null;
                onPlay();
            }
        }

        @Override public void onSkipToPrevious() {
            log("MusicService : onSkipToPrevious() :  begin");

            // Index 0 (or -1) wraps to the last item: with 3 items, 0 becomes 2. On an empty queue
            // this yields -1, and onPlay then returns because the queue is empty.
            mQueueIndex = mQueueIndex > 0 ? mQueueIndex - 1 : mPlaylist.size() - 1;
            mPreparedMedia = null;
            log("MusicService : onSkipToPrevious() :  mQueueIndex=" + mQueueIndex);
            onPlay();
            log("MusicService : onSkipToPrevious() :  end");
        }

        @Override public void onSkipToQueueItem(long id) {
            log("MusicService : onSkipToQueueItem() : begin : id=" + id);

            // Turns the numeric queue id back into a map key; the lookup matches only when the
            // media id was stored in plain decimal form, e.g. "42" becomes 42 and then "42".
            String mediaId = "" +id;
            int itemIndex = -1;
            MediaSessionCompat.QueueItem selectedItem = mPlaylistMap_.get(mediaId);
            if (selectedItem != null && mPlaylist.contains(selectedItem)) {
                itemIndex = mPlaylist.indexOf(selectedItem);
            }
            // An unknown id leaves the index unchanged, so the current item is prepared again and
            // played.
            if (itemIndex >= 0 && !mPlaylist.isEmpty()) {
                mQueueIndex = itemIndex;
            }
            mPreparedMedia = null;
            log("MusicService : onSkipToQueueItem() :  mQueueIndex=" + mQueueIndex);
            onPlay();
            log("MusicService : onSkipToQueueItem() : end");
        }
    
        /**
         * Seek, fast forward and rewind go straight to the player without the app-running check.
         */
        @Override public void onSeekTo(long pos) {
            log("MusicService : onSeekTo() : seek to pos=" + pos);
            mPlayback.seekTo(pos);
        }

        @Override public void onFastForward() {
            // Uses android.util.Log with a fixed tag, so these lines are written even when the
            // logger is null.
            Log.d("Cue-me", "MusicService : onFastForward() : begin");
            mPlayback.onFastForward();
            Log.d("Cue-me", "MusicService : onFastForward() : end");
        }

        @Override public void onRewind() {
            Log.d("Cue-me", "MusicService : onRewind() : begin");
            mPlayback.onRewind();
            Log.d("Cue-me", "MusicService : onRewind() : end");
        }

        /**
         * Dispatches named commands, matched after trimming and ignoring case: two rebuild or
         * clear the queue, one stops the service, and the rest forward values from extras to the
         * player adapter. A null action or an unknown name does nothing, and commands that need
         * extras are skipped when extras is null.
         */
        @Override
        public void onCustomAction(String action, Bundle extras) {
            log("MusicService : onCustomAction() : begin : action=" + action);

            if (action != null && action.trim().equalsIgnoreCase("clearPlaylist")) {
                log("MusicService : onCustomAction() : clearing playlist...");
                clearPlaylist();
                log("MusicService : onCustomAction() : clearing playlist...");
            } else if (action != null && action.trim().equalsIgnoreCase("populatePlaylist")) {
                log("MusicService : onCustomAction() : populating playlist...done");
                populateFromMusicLibrary();
                log("MusicService : onCustomAction() : populating playlist...done");
            } else if (action != null && action.trim().equalsIgnoreCase("shutdown")) {
                log("MusicService : onCustomAction() : shutdown background service...");
                try {
                    // Only asks the service to stop; teardown then runs in onDestroy. Any
                    // exception or error is swallowed.
                    stopSelf();
                } catch (Exception | Error exerr) {
                    // ignore
                }
                log("MusicService : onCustomAction() : shutdown background service...done");
            } else if (action != null && action.trim().equalsIgnoreCase("download")) {
                if (extras != null) {
                    String id = extras.getString("id");
                    String url = extras.getString("url");

                    mPlayback.onDownload();
                }
            } else if (action != null && action.trim().equalsIgnoreCase("setCookies")) {
                if (extras != null) {
                    String cookies = extras.getString("cookies");
                    ((MediaPlayerAdapter) mPlayback).setCookies(cookies);
                }
            } else if (action != null && action.trim().equalsIgnoreCase("resetCookies")) {
                if (extras != null) {
                    String cookies = extras.getString("cookies");
                    ((MediaPlayerAdapter) mPlayback).resetCookies();
                }
            } else if (action != null && action.trim().equalsIgnoreCase("setSourceMode")) {
                if (extras != null) {
                    String mode = extras.getString("mode");
                    ((MediaPlayerAdapter) mPlayback).setSourceMode(mode);
                }
            } else if (action != null && action.trim().equalsIgnoreCase("setDefaultAlbumCoverImage")) {
                if (extras != null) {
                    String url = extras.getString("url");
                    ((MediaPlayerAdapter) mPlayback).setPlayerDefaultArtCover(url);
                }
            }
            log("MusicService : onCustomAction() : end");
        }

        @Override public void onSetRepeatMode(int repeatMode) {
            log("MusicService : onSetRepeatMode() : begin : repeatMode=" + repeatMode);
            // Repeat and shuffle modes are only mirrored to the session; the skip methods here do
            // not read them.
            mSession.setRepeatMode(repeatMode);
            log("MusicService : onSetRepeatMode() : end");
        }

        @Override public void onSetShuffleMode(int repeatMode) {
            log("MusicService : onSetShuffleMode() : begin : shuffleMode=" + repeatMode);
            mSession.setShuffleMode(repeatMode);
            log("MusicService : onSetShuffleMode() : end");
        }

        @Override public void onSetCaptioningEnabled(boolean enabled) {
            log("MusicService : onSetCaptioningEnabled() : begin : enabled=" + enabled);
            log("MusicService : onSetCaptioningEnabled() : Implementation not available!");
            log("MusicService : onSetCaptioningEnabled() : end");
        }

        /**
         * Checks only that the queue is non-empty, not the index.
         */
        private boolean isReadyToPlay() {
            return !mPlaylist.isEmpty();
        }
    }

    /**
     * Receives playback events from the player adapter and turns them into session state,
     * notification and foreground changes, plus wake-lock handling.
     */
    public class MediaPlayerListener extends PlaybackInfoListener {

        private final ServiceManager mServiceManager = new ServiceManager();

        MediaPlayerListener() {
        }

        /**
         * The state is always forwarded to the session first, so controllers see it even during
         * teardown. After that, teardown or a missing app context or logger clears the
         * notification and releases the locks; playing takes the foreground and locks; buffering
         * takes only the locks; paused and error refresh the notification; stopped releases the
         * locks and stops the service.
         */
        @Override public void onPlaybackStateChange(PlaybackStateCompat state) {
            // Report the state to the MediaSession.
            log("MusicService : onPlaybackStateChange() :  begin : state=" + (state != null ? state.getState() : -1));

            if (mSession != null) {
                mSession.setPlaybackState(state);
            }

            if (isDestroying_ || !isAppRunning()) {
                clearMediaNotification();
                stayAwake(false);
                return;
            }

            if (mPlayback == null) {
                log("MusicService : onPlaybackStateChange() :  mPlayback is null, no notification updates.");
                return;
            }

            // With nothing loaded there is nothing to show, so the notification and locks are
            // dropped.
            if (mPlayback.getCurrentMedia() == null) {
                log("MusicService : onPlaybackStateChange() :  current media is null, no notification updates.");
                clearMediaNotification();
                stayAwake(false);
                return;
            }

            // Manage the started state of this service.
            try {
                switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    // Enters the foreground before acquiring the locks.
                    mServiceManager.moveServiceToStartedState(state);
                    log("MusicService : onPlaybackStateChange() : STATE_PLAYING");
                    stayAwake(true);
                    break;

                case PlaybackStateCompat.STATE_PAUSED:
                    log("MusicService : onPlaybackStateChange() : STATE_PAUSED");
                    mServiceManager.updateNotificationForPause(state);
                    break;

                case PlaybackStateCompat.STATE_STOPPED:
                    log("MusicService : onPlaybackStateChange() : STATE_STOPPED");
                    stayAwake(false);
                    mServiceManager.updateNotificationForPause(state);
                    // Leaves the foreground and stops the service after the notification update,
                    // so the started flag is cleared for the next play.
                    mServiceManager.moveServiceOutOfStartedState(state);
                    break;

                case PlaybackStateCompat.STATE_BUFFERING:
                    log("MusicService : onPlaybackStateChange() : STATE_BUFFERING");
                    stayAwake(true);
                    break;

                case PlaybackStateCompat.STATE_ERROR:
                    log("MusicService : onPlaybackStateChange() : STATE_ERROR");
                    mServiceManager.updateNotificationForPause(state);
                    break;

                default:
                    break;
                }
            } catch (Exception ev) {
                logError("MusicService : onPlaybackStateChange() : exception " + ev);
            }
            log("MusicService : onPlaybackStateChange() :  end");
        }

        @Override
        public void onPlaybackCompleted() {
            log("MusicService : onPlaybackStateChange() : playback completed.");
        }

        /**
         * Groups the foreground and notification transitions driven by playback state; it reads
         * and writes the outer service's fields.
         */
        class ServiceManager {

            private void moveServiceOutOfStartedState(PlaybackStateCompat state) {
                logError("MusicService : ServiceManager : moveServiceOutOfStartedState() : stopping service", true);

                stopForeground(true);
                stopSelf();
                mServiceInStartedState = false;
            }

            /**
             * Posts the notification with the current media and state under the same id, leaving
             * the foreground state unchanged; skipped during teardown or when the app context or
             * logger is missing.
             */
            private void updateNotificationForPause(PlaybackStateCompat state) {
                if (mMediaNotificationManager != null 
                    && !isDestroying_ && isAppRunning()) {
                    Notification notification =
                        mMediaNotificationManager.getNotification(
                            mPlayback.getCurrentMedia(), state, getSessionToken());

                    mMediaNotificationManager.getNotificationManager().notify(
                        MediaNotificationManager.NOTIFICATION_ID, notification);
                } else {
                    logError("MusicService : updateNotificationForPause() : service is not active, ignore playstate notification.", true);
                }
            }

            /**
             * Builds the notification first, issues startForegroundService only on the first play
             * of a started period so the service keeps running when clients unbind, then calls
             * startForeground on every play, replacing the notification under the same id.
             * startForegroundService expects startForeground to follow soon, which this order
             * satisfies.
             */
            private void moveServiceToStartedState(PlaybackStateCompat state) {
                Notification notification =
                    mMediaNotificationManager.getNotification(
                        mPlayback.getCurrentMedia(), state, getSessionToken());

                if (!mServiceInStartedState) {
                    ContextCompat.startForegroundService(
                        MusicService.this,
                        new Intent(MusicService.this, MusicService.class));
                    mServiceInStartedState = true;
                }

                startForeground(MediaNotificationManager.NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * Each log helper does nothing when no logger was supplied.
     */
    private void log(String message) {
        if (mLogger_ != null) {
            mLogger_.debug(message);
        }
    }

    private void log(String message, boolean toCat) {
        if (mLogger_ != null) {
            mLogger_.debug(message);
        }
    }

    private void logError(String message) {
        if (mLogger_ != null) {
            mLogger_.error(message);
        }
    }

    private void logError(String message, boolean toCat) {
        if (mLogger_ != null) {
            mLogger_.error(message);
        }
    }

    /**
     * Both values are assigned only in onCreate, so the result stays fixed for the life of this
     * instance.
     */
    private boolean isAppRunning() {
        return (mLogger_ != null && mAppContext_ != null);
    }
}
