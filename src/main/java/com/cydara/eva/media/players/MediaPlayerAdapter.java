/*
 * Adapts an ExoPlayer to the PlayerAdapter contract of the media service. playFromMedia reads
 * one-shot seek, reload and keep-paused flags and a JSON source config for a media ID from the
 * MusicLibrary singleton. playFile then either resumes the loaded media or stops the player,
 * records the new URL and prepares a fresh source for http(s) URLs. mPlayerListener_ turns player
 * state changes and errors into PlaybackStateCompat states through setNewState and setErrorState,
 * which push each built state to the PlaybackInfoListener. The player is created lazily and set to
 * null on release, so most methods first check mMediaPlayer for null; mFileUrl, mState,
 * mCurrentMediaPlayedToCompletion and mSeekWhileNotPlaying carry state between these calls.
 */
package com.cydara.eva.media.players;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.eva.media.CuemeMediaHelper;
import com.cydara.eva.media.content.MusicLibrary;
import com.cydara.eva.media.service.PlaybackInfoListener;
import com.cydara.eva.media.service.PlayerAdapter;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.StringUtil;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

public final class MediaPlayerAdapter extends PlayerAdapter {

    private static final String TAG = "DemoApplication";

    protected String userAgent;
    private DefaultTrackSelector trackSelector;
    private boolean isShowingTrackSelectionDialog;
    private ConcatenatingMediaSource concatenatingMediaSource;
    private TrackSelectionParameters trackSelectionParameters;

    private Logger mLogger_ = null;
    /**
     * -1 means no pending seek; a value of 0 or more is reported as the position by setNewState
     * and setErrorState instead of the player's own position, until a PLAYING report clears it.
     */
    private int mSeekWhileNotPlaying = -1;
    private String mSourceMode_ = null;

    private final Context mContext;
    private ExoPlayer mMediaPlayer;
    private final IApplicationContext mAppContext;
    private PlaybackInfoListener mPlaybackInfoListener;
    private MediaMetadataCompat mCurrentMedia;
    /**
     * Last PlaybackStateCompat state reported; getAvailableActions builds its action mask from it
     * and seekTo reports it again after a seek.
     */
    private int mState;
    /**
     * Set by every STOPPED, SKIPPING_TO_NEXT or error report; playFile reads it to force a reload
     * even for the same URL, then clears it.
     */
    private boolean mCurrentMediaPlayedToCompletion;

    /**
     * URL recorded by the reload branch of playFile; the next call compares against it to decide
     * whether the media changed.
     */
    private String mFileUrl;

    /**
     * The logger may be null, since every logging helper checks it; the listener is stored
     * unchecked, and setNewState and setErrorState call it on every state report, so it must not
     * be null.
     */
    public MediaPlayerAdapter(IApplicationContext appContext, Context context, PlaybackInfoListener listener, Logger logger_) {
        super(context);
        mAppContext = appContext;
        // Keeps the application context rather than the one passed in, so the adapter does not
        // hold a shorter-lived context such as an Activity.
        mContext = context.getApplicationContext();
        mPlaybackInfoListener = listener;

        mLogger_ = logger_;
    }

    public ExoPlayer getExoPlayer() {
        return mMediaPlayer;
    }

    /**
     * Idempotent: with a player already present it only traces. Otherwise it builds an adaptive
     * track selector, creates a SimpleExoPlayer, attaches a logging-only video listener, sets
     * media audio attributes and registers mPlayerListener_, which is the only path by which
     * player events reach setNewState.
     */
    public void initializeMediaPlayer() {
        if (mMediaPlayer == null) {
            log("MediaPlayerAdapter : initializeMediaPlayer() :  initializing...");

            userAgent = Util.getUserAgent(mContext, "EVAVideoPlayer");

            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(trackSelectionFactory);

            trackSelectionParameters = new DefaultTrackSelector.ParametersBuilder().build();

            // CookieHandler's default is process-wide, so the MusicLibrary cookie manager is
            // installed only when no handler exists yet; later initializations keep whatever
            // handler is already set.
            if (java.net.CookieHandler.getDefault() == null) {
                log("MediaPlayerAdapter : IMediaPlayerSetupListener#onSetupSuccess : initialize in hidden mode.");

                log("MediaPlayerAdapter : createCookieSynchManager() : begin");
                java.net.CookieHandler.setDefault(MusicLibrary.getInstance().getDefaultCookieManager());
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .cookieJar(new JavaNetCookieJar(MusicLibrary.getInstance().getDefaultCookieManager()))
                        .build();
                log("MediaPlayerAdapter : createCookieSynchManager() : end");
                log("MediaPlayerAdapter : IMediaPlayerSetupListener#onSetupSuccess : initialize in hidden mode.");
            }

            concatenatingMediaSource = new ConcatenatingMediaSource();

            // The casts to SimpleExoPlayer below depend on newSimpleInstance returning that type.
            mMediaPlayer = ExoPlayerFactory.newSimpleInstance(mContext, trackSelector);

            ((SimpleExoPlayer) mMediaPlayer).addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    log("MediaPlayerAdapter : onVideoSizeChanged() :  video size changed.");
                }

                @Override
                public void onRenderedFirstFrame() {
                    log("MediaPlayerAdapter : onRenderedFirstFrame() :  video first frame rendered.");
                }

                @Override
                public void onSurfaceSizeChanged(int width, int height) {

                }
            });

            // Passing true as the second argument of setAudioAttributes lets ExoPlayer request and
            // handle audio focus itself for media playback.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MOVIE).build();

            ((SimpleExoPlayer) mMediaPlayer).setAudioAttributes(audioAttributes, true);
            ((SimpleExoPlayer) mMediaPlayer).addListener(mPlayerListener_);

            log("MediaPlayerAdapter : initializeMediaPlayer() :  initializing...done");
        } else {
            trace("MediaPlayerAdapter : initializeMediaPlayer() :  already initialized.");
        }
    }

    /**
     * A null metadata reports SKIPPING_TO_NEXT, which also marks the media completed, so the
     * service can move on. Otherwise it stores the metadata, reads the seek and reload flags for
     * the media ID, and passes the config's "url" to playFile. A missing config or a blank url is
     * only logged and reports no new state.
     */
    @Override
    public void playFromMedia(MediaMetadataCompat metadata) {
        if (metadata == null) {
            logError("MediaPlayerAdapter : playFromMedia()  unable to play current : metadata=" + metadata);
            logError("MediaPlayerAdapter : playFromMedia()  skipping to next if possible.");

            setNewState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);

        } else {
            mCurrentMedia = metadata;

            String mediaId = metadata.getDescription().getMediaId();
            CharSequence title = metadata.getDescription().getTitle();
            // Each one-shot flag is read before it is reset, so its value is used once; for
            // example a stored seek of 30000 is passed on to playFile while the library value is
            // cleared here.
            long seekTo = MusicLibrary.getInstance().getSeekTo(mediaId);
            if (seekTo > 0) {
                MusicLibrary.getInstance().resetSeekTo();
            }


            boolean reload = MusicLibrary.getInstance().getReloadState(mediaId);
            if (reload) {
                MusicLibrary.getInstance().resetReloadState();
            }

            log("MediaPlayerAdapter : playFromMedia() : mediaId=" + mediaId + "  title=" + title + " seekTo=" + seekTo);

            {
                // The source config is a JSON object per media ID; only its "url" field is read
                // here, and optString with a null fallback yields null when the key is absent.
                JSONObject srcConfig = MusicLibrary.getInstance().getMediaSource(mediaId);
                if (srcConfig == null) {
                    logError("MediaPlayerAdapter : playFromMedia() : unable to get srcConfig, null");

                } else {
                    String source = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
                    String url = srcConfig.optString("url", null);
                    logError("MediaPlayerAdapter : playFromMedia()#check1 :  url=" + url);

                    if (StringUtil.isBlankOrNull(url)) {
                        logError("MediaPlayerAdapter : playFromMedia() : unable to read media url empty/null");

                    } else {
                        long nextTrackDelay = MusicLibrary.getInstance().getNextTrackDelay();

                        log("MediaPlayerAdapter : playFromMedia() : mediaId=" + mediaId + " seekTo=" + seekTo);

                        playFile(mediaId, metadata, url, srcConfig, seekTo, reload);

                        log("MediaPlayerAdapter : playFromMedia() : end");
                    }
                }
            }
        }
    }

    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return mCurrentMedia;
    }

    private void playFile(String mediaId, MediaMetadataCompat metadata, String fileUrl, JSONObject config, long seekTo, boolean reload) {
        log("MediaPlayerAdapter : playFile() : begin : fileUrl=" + fileUrl);

        boolean mediaChanged = true;

        // Media counts as changed when the reload flag is set, nothing has been loaded yet, or the
        // URL differs from the one last loaded.
        if (reload || mFileUrl == null || !fileUrl.equals(mFileUrl)) {
            mediaChanged = true;
        } else {
            mediaChanged = false;
        }

        // A track that ended, was skipped or failed must be prepared again even when its URL
        // matches, because the player has no live source for it; the flag is consumed here.
        if (mCurrentMediaPlayedToCompletion) {
            mediaChanged = true;
            mCurrentMediaPlayedToCompletion = false;
        }

        if (!mediaChanged) {
            trace("MediaPlayerAdapter : playFile() : media not changed.");
            // isPlaying() is also true for a READY or BUFFERING player whose playWhenReady is
            // false, so the inner check is what resumes a paused player.
            if (!isPlaying()) {
                trace("MediaPlayerAdapter : playFile() : resuming play and returning.");
                play();
            } else {
                boolean playWhenReady = mMediaPlayer.getPlayWhenReady();
                if (!playWhenReady) {
                    trace("MediaPlayerAdapter : playFile() :  media player is pause state. resume playing.");
                    play();
                }

            }
        } else {
            trace("MediaPlayerAdapter : playFile() : media changed, release player.");
            // Stops and resets the existing player rather than releasing it, so
            // initializeMediaPlayer below creates a new player only when an earlier release set
            // the field to null.
            internal_stop();

            mFileUrl = fileUrl;

            trace("MediaPlayerAdapter : playFile() : initializing player...");
            initializeMediaPlayer();
            trace("MediaPlayerAdapter : playFile() : initializing player...done");
            String urlstr = fileUrl;

            try {
                trace("MediaPlayerAdapter : playFile() : urlstr = " + urlstr);
                if (urlstr.startsWith("cuemedata://")) {
                    logError("MediaPlayerAdapter : playFile() : Url scheme is not supported for now. urlstr=" + urlstr);
                    return;

                } else if (urlstr.startsWith("resource://")) {
                    logError("MediaPlayerAdapter : playFile() : Url scheme is not supported for now. urlstr=" + urlstr);
                    return;

                } else if (urlstr.startsWith("resource://")) {
                    logError("MediaPlayerAdapter : playFile() : Url scheme is not supported for now. urlstr=" + urlstr);
                    return;

                } else if (urlstr.startsWith("http://cueme_resource")) {
                    logError("MediaPlayerAdapter : playFile() : Url scheme is not supported for now. urlstr=" + urlstr);
                    return;

                } else if (urlstr.startsWith("file:")) {
                    logError("MediaPlayerAdapter : playFile() : Url scheme is not supported for now. urlstr=" + urlstr);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        return;
                    }
                    return;

                } else if (urlstr.startsWith("asset://")) {
                    logError("MediaPlayerAdapter : playFile() : Url scheme is not supported for now. urlstr=" + urlstr);
                    return;

                } else if (urlstr.startsWith("http://") || urlstr.startsWith("https://")) {
                    trace("MediaPlayerAdapter : playFile() : loading https/https url...");
                    internal_start(urlstr);
                    trace("MediaPlayerAdapter : playFile() : loading https/https url...done");
                }
            } catch (Exception e) {
                logError("MediaPlayerAdapter : playFile() : loading https/https url...exception " + e);
                setErrorState(PlaybackStateCompat.STATE_ERROR, 3002, "DATA SOURCE ERROR : " + e.getMessage());
                return;
            }

            log("MediaPlayerAdapter : playFile() : start playing...");
            // internal_start already set playWhenReady to true, so the keep-paused case overrides
            // it with false and leaves the source prepared but not playing instead of calling
            // play().
            boolean keepPausedState = MusicLibrary.getInstance().getKeepPausedState(mediaId);
            if (keepPausedState) {
                log("MediaPlayerAdapter : playFile() : keepPausedState=true, keeping paused state...");
                if (mMediaPlayer != null) {
                    log("MediaPlayerAdapter : playFile() : keepPausedState=true, pausing...");
                    MusicLibrary.getInstance().resetKeepPausedState();
                    mMediaPlayer.setPlayWhenReady(false);
                    log("MediaPlayerAdapter : playFile() : keepPausedState=true, pausing...done");
                }
                log("MediaPlayerAdapter : playFile() : keepPausedState=true, keeping paused state...done");
            } else {
                log("MediaPlayerAdapter : playFile() : start playing...");
                play();
                log("MediaPlayerAdapter : playFile() : start playing...done");
            }

            // The seek is issued after the new source was prepared. The long is cast to int before
            // seeking, so values above Integer.MAX_VALUE milliseconds do not keep their value; a
            // failing seek is only logged.
            if (seekTo > 0) {
                try {
                    log("MediaPlayerAdapter : playFile() : seekTo=" + seekTo + " ...");
                    int pos = (int) seekTo;
                    mMediaPlayer.seekTo(pos);
                    log("MediaPlayerAdapter : playFile() : seekTo=" + seekTo + " ...done");
                } catch (Exception e) {
                    log("MediaPlayerAdapter : playFile() : seekTo=" + seekTo + " ...exception " + e);
                }
            }

            // Both one-shot library flags are cleared after every reload, whether or not they were
            // applied.
            MusicLibrary.getInstance().resetSeekTo();
            MusicLibrary.getInstance().resetKeepPausedState();
            log("MediaPlayerAdapter : playFile() : end");
        }
    }

    /**
     * Copies each top-level key of the JSON object into a string map through optString, so
     * non-string values become their string form; a null object gives an empty map.
     */
    private HashMap<String, String> toMap(JSONObject data) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (data != null) {
            Iterator<String> itr = data.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                String value = data.optString(key);
                map.put(key, value);
            }
        }

        return map;
    }

    /**
     * Builds one HttpCookie per top-level key, with the key as name and its string value; a null
     * object gives an empty list. A key that is not a valid cookie name makes the HttpCookie
     * constructor throw IllegalArgumentException, which ends the conversion.
     */
    private List<HttpCookie> toHttpCookieList(JSONObject cookies) {
        List<HttpCookie> list = new ArrayList<HttpCookie>();
        if (cookies != null) {
            Iterator<String> itr = cookies.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                String value = cookies.optString(key);
                HttpCookie c = new HttpCookie(key, value);
                list.add(c);
            }
        }

        return list;
    }

    /**
     * Reports STOPPED before stopping, so the position sent is the one before the reset, and the
     * media is marked completed so a later playFile reloads it. With releasePlayer the player is
     * also released and dropped, and the next initializeMediaPlayer builds a new one.
     */
    @Override
    public void onStop(boolean releasePlayer) {
        setNewState(PlaybackStateCompat.STATE_STOPPED);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop(true);
        }

        if (releasePlayer) {
            release();
        }
    }

    /**
     * Setting the field to null is what lets initializeMediaPlayer build a new player and makes
     * the null checks in the other methods skip work.
     */
    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;
        if (mMediaPlayer != null) {
            int playerState = mMediaPlayer.getPlaybackState();
            log("MediaPlayerAdapter : isPlaying() : playerState=" + playerState);

            // STATE_READY is true whether playWhenReady is set or not, so this returns true for a
            // prepared but paused player too, and for one that is buffering.
            if (mMediaPlayer.getPlaybackState() == Player.STATE_READY ||
                    mMediaPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                isPlaying = true;
            }
        }

        return isPlaying;
    }

    /**
     * Returns playWhenReady, meaning playback is requested, not that the source is prepared; false
     * when no player exists.
     */
    public boolean isPlayerReady() {
        return mMediaPlayer != null ? mMediaPlayer.getPlayWhenReady() : false;
    }

    /**
     * Reports PLAYING as soon as playWhenReady is set, before the player reaches READY; the
     * listener reports PLAYING again once READY arrives with playWhenReady true.
     */
    @Override
    protected void onPlay() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setPlayWhenReady(true);
            setNewState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    @Override
    protected void onPause() {
        // Does nothing unless isPlaying() is true, so pausing while the player is idle neither
        // changes playWhenReady nor reports PAUSED.
        if (mMediaPlayer != null && isPlaying()) {
            mMediaPlayer.setPlayWhenReady(false);
            setNewState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    // This is the main reducer for the player state machine.
    private void setNewState(int newPlayerState) {
        mState = newPlayerState;

        // Both STOPPED and SKIPPING_TO_NEXT mark the current media completed, so playFile will
        // reload it even when the URL is unchanged.
        if (mState == PlaybackStateCompat.STATE_STOPPED) {
            mCurrentMediaPlayedToCompletion = true;

        } else if (mState == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT) {
            mCurrentMediaPlayedToCompletion = true;
        }

        long position;
        // Example: seekTo(45000) while the player is idle stores 45000; a BUFFERING or PAUSED
        // report sends 45000, the PLAYING report sends 45000 and clears the value to -1, and later
        // reports use getCurrentPosition(), or 0 without a player.
        if (mSeekWhileNotPlaying >= 0) {
            position = mSeekWhileNotPlaying;

            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                mSeekWhileNotPlaying = -1;
            }
        } else {
            position = mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(getAvailableActions());
        // Speed is reported as 1.0 with the elapsedRealtime timestamp, so clients can extrapolate
        // the position from the last report.
        stateBuilder.setState(mState, position, 1.0f, SystemClock.elapsedRealtime());
        mPlaybackInfoListener.onPlaybackStateChange(stateBuilder.build());
    }

    /**
     * Same position handling as setNewState, with the error code and message added; any state
     * given here marks the media completed. Codes used are 1001 source, 1002 renderer, 1003 out of
     * memory, -1 other player errors, and 3002 for exceptions in playFile.
     */
    private void setErrorState(int newPlayerState, int errorCode, String errorMessage) {
        mState = newPlayerState;
        mCurrentMediaPlayedToCompletion = true;

        long position;
        if (mSeekWhileNotPlaying >= 0) {
            position = mSeekWhileNotPlaying;

            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                mSeekWhileNotPlaying = -1;
            }
        } else {
            position = mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
        }

        // Set the action depending on the new state.
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(getAvailableActions());
        stateBuilder.setErrorMessage(errorCode, errorMessage);
        stateBuilder.setState(mState, position, 1.0f, SystemClock.elapsedRealtime());
        mPlaybackInfoListener.onPlaybackStateChange(stateBuilder.build());
    }

    /**
     * The play-from-media-ID, search, next and previous actions are always set; the switch adds
     * actions for the current state. Example: in PAUSED the mask gains PLAY and STOP, while any
     * state not listed, such as BUFFERING or ERROR, gets PLAY, PLAY_PAUSE, STOP and PAUSE.
     */
    private long getAvailableActions() {
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        switch (mState) {
            case PlaybackStateCompat.STATE_STOPPED:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                actions |= PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_SEEK_TO;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP;
                break;
            default:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
        }
        return actions;
    }

    /**
     * Does nothing without a player. Because isPlaying() counts both READY and BUFFERING as
     * playing, the remembered-seek branch runs only when the player is IDLE or ENDED.
     */
    @Override
    public void seekTo(long position) {
        if (mMediaPlayer != null) {
            // When the player is not ready the seek is also remembered for state reports; the
            // position is truncated to int.
            if (!isPlaying()) {
                mSeekWhileNotPlaying = (int) position;
                mMediaPlayer.seekTo((int) position);
            } else {
                mMediaPlayer.seekTo((int) position);
                // Set the state (to the current state) because the position changed and should
                // be reported to clients.
                setNewState(mState);
            }
        }
    }

    @Override
    public void setVolume(float volume) {
        if (mMediaPlayer != null) {
        }
    }

    /**
     * Jumps 10000 ms forward, clamped to the duration. Example: position 55000 and duration 60000
     * give 65000, clamped to 60000. No state is reported, so clients see the new position with the
     * next state change.
     */
    @Override
    public void onFastForward() {
        if (mMediaPlayer != null) {
            long position = mMediaPlayer.getCurrentPosition();

            long nextPosition = mMediaPlayer.getCurrentPosition() + 10000;

            long duration = mMediaPlayer.getDuration();

            trace("MediaPlayerAdapter : onFastForward() :  " +
                    "duration=" + duration +
                    " position=" + position +
                    " nextPosition=" + nextPosition);


            if (nextPosition > mMediaPlayer.getDuration()) {
                nextPosition = mMediaPlayer.getDuration();
            }

            mMediaPlayer.seekTo(nextPosition);
        }
    }

    /**
     * Jumps 10000 ms back, floored at 0. Example: position 4000 gives -6000, which becomes 0. Like
     * fast-forward, it reports no new state.
     */
    @Override
    public void onRewind() {
        if (mMediaPlayer != null) {
            long position = mMediaPlayer.getCurrentPosition();
            long duration = mMediaPlayer.getDuration();

            long nextPosition = mMediaPlayer.getCurrentPosition() - 10000;

            trace("MediaPlayerAdapter : onRewind() :  " +
                    "duration=" + duration +
                    " position=" + position +
                    " nextPosition=" + nextPosition);

            if (nextPosition <= 0) {
                nextPosition = 0;
            }

            mMediaPlayer.seekTo(nextPosition);
        }
    }

    @Override
    public void onDownload() {

    }

    public void setPlayerDefaultArtCover(String imageUrl) {
    }

    /**
     * Keeps the mode in this adapter and forwards the same value to the MusicLibrary singleton.
     */
    public void setSourceMode(String sourceMode) {
        log("VideoServiceBinder : setSourceMode() : begin : sourceMode=" + sourceMode);
        mSourceMode_ = sourceMode;
        MusicLibrary.getInstance().setSourceMode(sourceMode);

        log("VideoServiceBinder : setSourceMode() : end");
    }

    /**
     * Hands the raw cookie string to CuemeMediaHelper; this class does not parse it.
     */
    public void setCookies(String cookies) {
        log("VideoServiceBinder : setCookies() : begin");
        CuemeMediaHelper.getInstance().setCookies(cookies);
        log("VideoServiceBinder : setCookies() : begin");
    }

    public void resetCookies() {
        log("VideoServiceBinder : resetCookies() : begin");

        log("VideoServiceBinder : resetCookies() : begin");
    }

    /**
     * Requires a player, which playFile creates just before calling this. Setting playWhenReady
     * before prepare makes playback start as soon as the source is ready, unless playFile then
     * applies the keep-paused flag.
     */
    private void internal_start(String mediaUrl) {
        log("VideoServiceBinder : internal_start() : begin");

        mMediaPlayer.setPlayWhenReady(true);
        loadMediaUrl(mediaUrl);

        log("VideoServiceBinder : internal_start() : end");
    }

    private void internal_pause() {
        log("VideoServiceBinder : internal_pause() : begin");

        mMediaPlayer.setPlayWhenReady(false);

        log("VideoServiceBinder : internal_pause() : end");
    }

    private void internal_resume() {
        log("VideoServiceBinder : internal_resume() : begin");

        mMediaPlayer.setPlayWhenReady(false);

        log("VideoServiceBinder : internal_resume() : end");
    }

    private void internal_stop() {
        log("VideoServiceBinder : internal_stop() : begin");

        // The player may not exist yet or may have been released.
        if (mMediaPlayer != null) {
            // stop(true) clears the prepared source and resets the position; clearing
            // playWhenReady afterwards keeps the next prepare from starting until internal_start
            // or play sets it again.
            mMediaPlayer.stop(true);

            mMediaPlayer.setPlayWhenReady(false);
        }

        log("VideoServiceBinder : internal_stop() : end");
    }

    /**
     * Trims the URL, builds a source through CuemeMediaHelper, wraps it in a one-element
     * ConcatenatingMediaSource and prepares with resetPosition and resetState both false. The
     * local variable shadows the field of the same name, so the field keeps the instance made in
     * initializeMediaPlayer.
     */
    private void loadMediaUrl(String url) {
        log("VideoService : loadMediaUrl() : begin : url=" + url);
        url = url.trim();

        Uri mediaSourceUri = Uri.parse(url);
        MediaSource mediaSource = buildMediaSource(mediaSourceUri);

        ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource(new MediaSource[]{mediaSource});

        mMediaPlayer.prepare(concatenatingMediaSource, false, false);
        log("VideoService : loadMediaUrl() : end");
    }

    private MediaSource buildMediaSource(Uri uri) {
        // Delegates source creation to the CuemeMediaHelper singleton, passing null as its second
        // argument.
        return CuemeMediaHelper.getInstance().buildMediaSource(uri, null);
    }

    /**
     * Registered on the player only in initializeMediaPlayer; state changes and errors are
     * handled, and the other callbacks are left empty.
     */
    Player.EventListener mPlayerListener_ = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        // ENDED reports STOPPED then SKIPPING_TO_NEXT, BUFFERING reports BUFFERING, IDLE reports
        // nothing, and READY reports PLAYING when playWhenReady is true or PAUSED when it is
        // false.
        @Override
        public void onPlayerStateChanged(boolean playReady, int playbackState) {
            log("MediaPlayerAdapter : onPlayerStateChanged() : playReady=" + playbackState + " playbackState=" + playbackState);
            if (playbackState == Player.STATE_ENDED) {
                log("MediaPlayerAdapter : onPlayerStateChanged() : STATE_ENDED");

                // Both reports mark the media completed; clients receive STOPPED first and then
                // the request to skip to the next item.
                MediaPlayerAdapter.this.setNewState(PlaybackStateCompat.STATE_STOPPED);
                MediaPlayerAdapter.this.setNewState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);

            } else if (playbackState == Player.STATE_BUFFERING) {
                log("MediaPlayerAdapter : onPlayerStateChanged() : STATE_BUFFERING");
                MediaPlayerAdapter.this.setNewState(PlaybackStateCompat.STATE_BUFFERING);

            } else if (playbackState == Player.STATE_IDLE) {
                log("MediaPlayerAdapter : onPlayerStateChanged() : STATE_IDLE");

            } else if (playbackState == Player.STATE_READY) {
                log("MediaPlayerAdapter : onPlayerStateChanged() : STATE_READY");
                boolean isPlaying = playReady && playbackState == Player.STATE_READY;

                if (isPlaying) {
                    log("MediaPlayerAdapter : onPlayerStateChanged() : STATE_READY : playing.");
                    MediaPlayerAdapter.this.setNewState(PlaybackStateCompat.STATE_PLAYING);

                } else if (playReady) {
                    log("MediaPlayerAdapter : onPlayerStateChanged() : STATE_READY : not sure playing, but not paused!");

                } else {
                    log("MediaPlayerAdapter : onPlayerStateChanged() : STATE_READY : definitely paused.");
                    MediaPlayerAdapter.this.setNewState(PlaybackStateCompat.STATE_PAUSED);
                }
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        // Maps the exception type to an error code (source 1001, renderer 1002, out of memory
        // 1003, anything else -1) and reports STATE_ERROR with the matching cause's message; a
        // null error is only logged.
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            log("MediaPlayerAdapter : onPlayerError() : error=" + error);
            if (error != null) {
                if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                    setErrorState(PlaybackStateCompat.STATE_ERROR, 1001, error.getSourceException().getMessage());

                } else if (error.type == ExoPlaybackException.TYPE_RENDERER) {
                    setErrorState(PlaybackStateCompat.STATE_ERROR, 1002, error.getRendererException().getMessage());

                } else if (error.type == ExoPlaybackException.TYPE_OUT_OF_MEMORY) {
                    setErrorState(PlaybackStateCompat.STATE_ERROR, 1003, error.getOutOfMemoryError().getMessage());

                } else {
                    setErrorState(PlaybackStateCompat.STATE_ERROR, -1, error.getMessage());
                }

                log("MediaPlayerAdapter : onPlayerError() : error message=" + error.getMessage());
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onSeekProcessed() {

        }
    };

    private void debug(String msg) {
        log(msg);
    }

    private static void error(String msg) {
    }

    /**
     * trace, log and logError all drop the message when no logger was passed to the constructor,
     * mapping to the logger's trace, debug and error levels.
     */
    private void trace(String msg) {
        if (mLogger_ != null) {
            mLogger_.trace(msg);
        }
    }

    private void log(String msg) {
        if (mLogger_ != null) {
            mLogger_.debug(msg);
        }
    }

    private void logError(String msg) {
        if (mLogger_ != null) {
            mLogger_.error(msg);
        }
    }
}
