/*
 * Holds one shared in-memory playlist and the playback bookkeeping around it for a media player.
 * createPlaylist or addToPlaylist turn JSON items into MediaMetadataCompat entries keyed by id. A
 * separate id list sets the play order, and the raw JSON and source objects are kept per id.
 * updateCurrentPlayingMedia moves the current index that canPlayNext, canPlayPrevious,
 * isPlaylistEnd, getNextTrackDelay and pauseAfterTracksCountReached all read. Per-id maps hold
 * pending seek positions, keep-paused and reload flags, and PlayTime timers, and player state
 * changes feed those timers. getMediaSource and getSeekTo also read each item's raw JSON for
 * per-mode sources and a default start position.
 */
package com.cydara.eva.media.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;

import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicLibrary {

    /**
     * Created lazily by getInstance; every later call returns this same object, so all callers
     * share the playlist and state below.
     */
    private static MusicLibrary mInstance_ = null;
    /**
     * Counts how many times each id has become the current media in updateCurrentPlayingMedia;
     * cleared with the playlist.
     */
    private final TreeMap<String, Integer> playedMediaTracker = new TreeMap<>();
    /**
     * Play order of the media ids. The playlist map is sorted by id, so this list alone decides
     * what plays next and what getMediaItems lists.
     */
    private final List<String> playlistOrder = new ArrayList<>();
    /**
     * Metadata for each id, built by addMedia. An id in this map is what the per-id setters below
     * check before they store anything.
     */
    private final TreeMap<String, MediaMetadataCompat> playlist = new TreeMap<>();
    /**
     * Source object for each id, from the item's "src" field; getMediaSource falls back to it when
     * no mode-specific source applies.
     */
    private final HashMap<String, JSONObject> mediaFileUrls = new HashMap<>();
    private final HashMap<String, String> mediaAlbumArtUrls = new HashMap<>();
    /**
     * The item JSON exactly as given to addToPlaylist; getSeekTo reads its "seekTo" and
     * getMediaSource reads its "modes" from here.
     */
    private final HashMap<String, JSONObject> originalMediaInfoMap = new HashMap<>();
    //////////////////////////////
    // Events ////////////////////
    private IMediaErrorListener mMediaErrorListener_ = null;

    private Logger mLogger_ = null;
    private IApplicationContext mAppContext_ = null;
    private Context mContext_ = null;
    /**
     * Zero, so auto-pause stays off until a "pauseTrack" value arrives in createPlaylist.
     */
    private int DEFAULT_AUTO_PAUSE_AFTER_TRACKS_COUNT = 0;
    private boolean isShufflePlayEnabled = false;
    private boolean isAutoPlayEnabled = false;
    private boolean isLoopPlayEnabled = false;
    /**
     * Stays -1 until createPlaylist sets it from "nextTrackDelay", which defaults to 0 there.
     */
    private int nextTrackPlayDelay = -1;
    private int pauseAfterTracksCount_ = DEFAULT_AUTO_PAUSE_AFTER_TRACKS_COUNT;
    /**
     * Despite the name, this is the index of the current id in playlistOrder, not a count of
     * plays; it is -1 if that id is missing from the order.
     */
    private int mPlayCount_ = 0;
    private PlayerState mPlayerState_ = PlayerState.NONE;
    /**
     * Position reported by the player; getCurrentMediaMetaData only adds it when it is above zero.
     */
    private long mPlayingPosition_ = 0;

    /**
     * Id of the media that updateCurrentPlayingMedia last accepted; play-time updates and the
     * current metadata are keyed on it.
     */
    private String mCurrentPlayingMediaId_ = null;

    private JSONObject mCurrentPlayingMediaMetadata_ = null;

    private CookieManager sCookieManager = null;

    ///////////////////////////////////////////////////////////////////////////
    // exoplayer
    private static ExoPlayer sExoPlayer_ = null;
    private String sSourceMode_ = null;
    /**
     * Only reset to null by clearPlaylist.
     */
    private String mCurrentMediaId_ = null;
    /**
     * Per-id flags, stored only for ids present in the playlist; getKeepPausedState treats an
     * absent entry as false.
     */
    HashMap<String, Boolean> keepPausedState = new HashMap<>();
    /**
     * Pending seek position in milliseconds per id; getSeekTo consumes an entry when it reads it.
     */
    HashMap<String, Long> seekPos_ = new HashMap<>();
    HashMap<String, Boolean> reloadState_ = new HashMap<>();

    /**
     * One PlayTime timer per id, created by startPlayTime and driven by updatePlayerState.
     */
    HashMap<String, PlayTime> playTimeKeeper = new HashMap<>();

    private MusicLibrary() {
    }

    /**
     * Builds the instance on the first call and returns the stored one after that.
     */
    public static MusicLibrary getInstance() {
        if (mInstance_ == null) {
            mInstance_ = new MusicLibrary();
        }

        return mInstance_;
    }

    public static String getRoot() {
        return "root";
    }

    public void setShufflePlayEnabled(boolean enabled){
        this.isShufflePlayEnabled = enabled;
    }

    public void setAutoPlayEnabled(boolean enabled){
        this.isAutoPlayEnabled = enabled;
    }

    public void setDefaultCookieManager(CookieManager cookieManager)
    {
        sCookieManager = cookieManager;
    }

    public CookieManager getDefaultCookieManager(){
        return sCookieManager;
    }

    public void setSourceMode(String Mode_)
    {
        sSourceMode_ = Mode_;
    }

    public String getSourceMode(){
        return sSourceMode_;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Api

    public void setExoPlayerInstance(ExoPlayer Instance_)
    {
        sExoPlayer_ = Instance_;
    }

    public ExoPlayer getExoPlayerInstance(){
        return sExoPlayer_;
    }

    public List<String> getPlaylistOrder(){
        return this.playlistOrder;
    }

    public MediaMetadataCompat getMediaMetadataCompat(String mediaId) {
        return (mediaId != null) && this.playlist.containsKey(mediaId) ? this.playlist.get(mediaId) : null;
    }

    /**
     * The state also goes to the current media's timer, but only if startPlayTime was called for
     * that id; otherwise no play time is counted.
     */
    public void updatePlayerState(PlayerState playerState_) {
        mPlayerState_ = playerState_;
        if(mCurrentPlayingMediaId_ != null ) {
            updatePlayTime(mCurrentPlayingMediaId_, playerState_);
        }
    }

    public void updatePlayingPosition(long playerPos_) {
        mPlayingPosition_ = playerPos_;
    }

    /**
     * Changes the current media only when the id differs from the current one. Repeating the same
     * id does not bump the play counter or the index.
     */
    public void updateCurrentPlayingMedia(String mediaId_) {
        log("MusicLibrary : updateCurrentPlayingMedia() : begin : mediaId=" + mediaId_ + " playCount=" + mPlayCount_);
        // The current id is trimmed before the compare, but the new id is not, so " a" after "a"
        // counts as a change; then the trimmed form must be in the playlist for anything to
        // happen.
        if (mCurrentPlayingMediaId_ == null || !mCurrentPlayingMediaId_.trim().equals(mediaId_)) {
            if ((mediaId_ != null) && (playlist.containsKey(mediaId_.trim()))) {
                // The index comes from playlistOrder, so after a shuffle it is the shuffled
                // position. Example: order [c, a, b] and id "a" gives 1.
                mPlayCount_ = playlistOrder.indexOf(mediaId_.trim());
                mCurrentPlayingMediaId_ = mediaId_;
                // A snapshot of the metadata is cached here; getCurrentMediaMetaData adds live
                // fields onto this same object.
                mCurrentPlayingMediaMetadata_ = getMetadataJson(mCurrentPlayingMediaId_);

                if (playedMediaTracker.containsKey(mediaId_)) {
                    int count = playedMediaTracker.get(mediaId_);
                    count = count + 1;
                    playedMediaTracker.put(mediaId_, count);
                } else {
                    playedMediaTracker.put(mediaId_, 1);
                }
            }

            log("MusicLibrary : updateCurrentPlayingMedia() : end : mediaId=" + mediaId_ + " playCount=" + mPlayCount_);
        }
    }

    public PlayerState getPlayerState() {
        return mPlayerState_;
    }

    // media meta data
    public JSONObject getCurrentMediaMetaData() {
        JSONObject json_ = null;

        if (mCurrentPlayingMediaId_ != null && mCurrentPlayingMediaMetadata_ != null) {
            json_ = mCurrentPlayingMediaMetadata_;

            try {
                // BUFFERING has no branch here, so the "status" from the last state set on this
                // object stays in place.
                if (mPlayerState_ == PlayerState.PLAYING) {
                    json_.putOpt("status", "playing");
                } else if (mPlayerState_ == PlayerState.PAUSED) {
                    json_.putOpt("status", "paused");
                } else if (mPlayerState_ == PlayerState.STOPPED) {
                    json_.putOpt("status", "stopped");
                } else if (mPlayerState_ == PlayerState.NONE) {
                    json_.putOpt("status", "unknown");
                }

                // current position
                if (mPlayingPosition_ > 0) {
                    json_.putOpt("currentPosition", mPlayingPosition_);
                }

                // Play time comes from the finished intervals only, so a track that is playing
                // right now does not yet count its running interval.
                double time = getPlayTime(mCurrentPlayingMediaId_);

                // play time
                json_.putOpt("playTime", time);

            } catch (Exception ex_) {
            }
        }

        return json_;
    }

    // MediaPlayback info
    public boolean canPlayNext() {
        boolean canPlayNext_ = false;

        if (playlist.isEmpty()) {
            canPlayNext_ = false;
            log("MusicLibary : canPlayNext() : canPlayNext=" + canPlayNext_);
        }

        // check current index
        if (mPlayCount_ >= 0 && mPlayCount_ < playlistOrder.size() - 1) {
            canPlayNext_ = true;
        }

        log("MusicLibary : canPlayNext() : canPlayNext=" + canPlayNext_);

        return canPlayNext_;
    }

    /**
     * False at index 0 even with looping on; with looping on any index above 0 is true, and
     * otherwise the index must also fall inside the order.
     */
    public boolean canPlayPrevious() {
        boolean canPlayPrevious_ = false;

        if (playlist.isEmpty()) {
            canPlayPrevious_ = false;
            log("MusicLibary : canPlayPrevious() : empty playlist canPlayPrevious=" + canPlayPrevious_);
        } else if (mPlayCount_ > 0) {
            if (isLoopPlayEnabled == true) {
                canPlayPrevious_ = true;
            } else {
                // check current index
                if (mPlayCount_ > 0 && mPlayCount_ <= playlistOrder.size() - 1) {
                    canPlayPrevious_ = true;
                }

                log("MusicLibary : canPlayPrevious() : canPlayPrevious=" + canPlayPrevious_);
            }
        }

        return canPlayPrevious_;
    }

    /**
     * Looping means the end is never reached. Otherwise the end is when the next index would fall
     * outside the order. Example: three items at index 2 gives 2+1 >= 3, so true.
     */
    public boolean isPlaylistEnd() {

        log("MusicLibary : isPlaylistEnd() : begin : mPlayCount=" + mPlayCount_ +
                " total=" + playlist.size() +
                " isLoopPlay=" + isLoopPlayEnabled);

        boolean isEnd_ = true;

        if (playlist.isEmpty()) {
            isEnd_ = true;
            log("MusicLibary : isPlaylistEnd() : empty playlist. isPlaylistEnd=" + isEnd_);
        } else if (isLoopPlayEnabled == true) {
            isEnd_ = false;
            log("MusicLibary : isPlaylistEnd() : Looped playback enabled, isPlaylistEnd=" + isEnd_);
        } else {
            if ((mPlayCount_ + 1) >= playlistOrder.size()) {
                isEnd_ = true;
            } else {
                isEnd_ = false;
            }

            log("MusicLibary : isPlaylistEnd() : end : playIndex=" + mPlayCount_ + " isEnd=" + isEnd_);
        }

        return isEnd_;
    }

    //////////////////////////////////////////////////////////////////////
    // Llibrary Helpers
    // get media metadata json

    public JSONObject getMetadataJson(String mediaId_) {
        if (mediaId_ == null) {
            return null;
        }

        MediaMetadataCompat metada_ = playlist.get(mediaId_);

        JSONObject json_ = null;

        if (metada_ != null) {
            try {
                String Title = metada_.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                String Album = metada_.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
                String Artist = metada_.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                String Genre = metada_.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
                long duration = metada_.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);

                json_ = new JSONObject();
                json_.putOpt("id", mediaId_);
                json_.putOpt("title", Title);
                json_.putOpt("album", Album);
                json_.putOpt("artist", Artist);
                // Stored durations are milliseconds and are truncated to whole seconds here.
                // Example: 185500 ms becomes 185.
                json_.putOpt("duration", TimeUnit.MILLISECONDS.toSeconds(duration));
                json_.putOpt("durationUnit", "seconds");
            } catch (Exception ex_) {
                json_ = null;
            }
        }

        return json_;
    }

    /**
     * Must run before logging works. Every log helper does nothing while the logger is null, and
     * getLogger can only fetch one once an app context is set.
     */
    public void setContext(IApplicationContext appContext_, Context context_, Logger logger_) {
        mLogger_ = logger_;
        mAppContext_ = appContext_;
        mContext_ = context_;
    }

    // logger
    public Logger getLogger() {
        // Fetched once from the app context and cached. Later log calls then use it too, because
        // they read the same field.
        if (mLogger_ == null) {
            if (mAppContext_ != null) {
                mLogger_ = mAppContext_.getLogger("MusicLibrary");
            }
        }

        return mLogger_;
    }

    // get current app context
    public IApplicationContext getAppContext() {
        return mAppContext_;
    }

    //////////////////////////////////////////////////////////////////////////////////
    public boolean pauseAfterTracksCountReached() {
        // mPlayCount_ is the index of the current track in playlistOrder. With "pauseTrack" = 2,
        // this is true at index 2, 4, 6 and so on, that is, after every two tracks. A value of 0
        // or less disables it, and index 0 never triggers.
        return (pauseAfterTracksCount_ > 0 && mPlayCount_ > 0 && (mPlayCount_ % pauseAfterTracksCount_) == 0);
    }

    /**
     * Ignored for ids not in the playlist. clearPlaylist does not empty this map; only
     * resetKeepPausedState does.
     */
    public void setKeepPausedState(String mediaId_, boolean keep_) {
        if ((mediaId_ != null) && (playlist != null) && playlist.containsKey(mediaId_)) {
            keepPausedState.put(mediaId_, keep_);
        }
    }

    /**
     * True only for an id in the playlist whose stored flag is true; unknown ids and ids with no
     * entry give false.
     */
    public boolean getKeepPausedState(String mediaId_) {
        boolean state_ = true;

        if ((mediaId_ != null) && (playlist != null) && playlist.containsKey(mediaId_)) {
            Boolean value = keepPausedState.get(mediaId_);
            if (value != null && value.booleanValue() == true) {
                state_ = true;
            } else {
                state_ = false;
            }
        } else {
            state_ = false;
        }

        return state_;
    }

    public void resetKeepPausedState() {
        if (keepPausedState != null) {
            keepPausedState.clear();
        }
    }

    // set current play stream position
    public synchronized void setSeekTo(String mediaId_, long pos_) {
        if ((mediaId_ != null) && (playlist != null) && playlist.containsKey(mediaId_)) {
            seekPos_.put(mediaId_, pos_);
        }
    }

    /**
     * Gives a start position in milliseconds, or -1 if there is none. A stored positive position
     * is used once and then removed; above 1000 ms it wins at once. Otherwise the item's own
     * "seekTo" (in seconds) replaces it if that is larger. Example: stored 500 and item seekTo 30
     * give 30000; the next call finds nothing stored and gives 30000 again.
     */
    public synchronized long getSeekTo(String mediaId_) {
        long seekTo_ = -1;

        if ((mediaId_ != null) && (playlist != null) && playlist.containsKey(mediaId_)) {

            Long value = seekPos_.get(mediaId_);
            if (value != null && value.longValue() > 0) {
                seekTo_ = value.longValue();
                seekPos_.remove(mediaId_);
            }

            if (seekTo_ > 1000) {
                return seekTo_;
            }

            // This fallback does not look at the stored seekPos_ entry, because that entry was
            // already removed above.
            long originalValue_ = -1;
            if (originalMediaInfoMap != null && originalMediaInfoMap.containsKey(mediaId_)) {
                JSONObject Json_ =   originalMediaInfoMap.get(mediaId_);
                if (Json_ != null) {
                    originalValue_ = Json_.optLong("seekTo", -1);
                    if (originalValue_ > 0) {
                        originalValue_ = (originalValue_ * 1000);
                    }
                }
            }

            if (originalValue_ != -1 && originalValue_ > seekTo_) {
                seekTo_ = originalValue_;
            }
        }

        log("MusicLibrary : getSeekTo(): mediaId="+mediaId_+ " seekTo="+seekTo_);

        return seekTo_;
    }

    public synchronized void resetSeekTo() {
    }

    // set reload
    public void setReload(String mediaId_, boolean reload_) {
        if ((mediaId_ != null) && (playlist != null) && playlist.containsKey(mediaId_)) {
            reloadState_.put(mediaId_, reload_);
        }
    }

    // get reload
    public boolean getReloadState(String mediaId_) {
        boolean state_ = true;

        if ((mediaId_ != null) && (playlist != null) && playlist.containsKey(mediaId_)) {
            Boolean value = reloadState_.get(mediaId_);
            if (value != null && value.booleanValue() == true) {
                state_ = true;
            } else {
                state_ = false;
            }
        } else {
            state_ = false;
        }

        return state_;
    }

    public void resetReloadState() {
        if (reloadState_ != null) {
            reloadState_.clear();
        }
    }

    /**
     * Replaces any timer already kept for the id, so the id's play time starts again from zero.
     */
    public synchronized void startPlayTime(String mediaId_) {
        if (mediaId_ != null && playTimeKeeper != null) {
            playTimeKeeper.put(mediaId_, new PlayTime(mediaId_));
        }
    }

    public synchronized void updatePlayTime(String mediaId_, PlayerState state_) {
        if (mediaId_ != null && playTimeKeeper != null && playTimeKeeper.containsKey(mediaId_)) {
            PlayTime playInfo = playTimeKeeper.get(mediaId_);
            if (playInfo != null) {
                playInfo.updateState(state_);
            }
        }
    }

    /**
     * Counts only finished intervals: a timer still in PLAYING gives just the time banked by
     * earlier pauses or stops.
     */
    public double getPlayTime(String mediaId_) {
        if (mediaId_ != null && playTimeKeeper != null && playTimeKeeper.containsKey(mediaId_)) {
            PlayTime playInfo = playTimeKeeper.get(mediaId_);
            if (playInfo != null) {
                return playInfo.getPlayTimeInSeconds();
            }
        }

        return 0;
    }

    /**
     * Includes the running interval of the current media, but only while its timer is in PLAYING;
     * otherwise it returns 0, even if time has been banked.
     */
    public double getIntermediatePlayTimeInSeconds() {
        if (mCurrentPlayingMediaId_ != null && playTimeKeeper != null && playTimeKeeper.containsKey(mCurrentPlayingMediaId_)) {
            PlayTime playInfo = playTimeKeeper.get(mCurrentPlayingMediaId_);
            if (playInfo != null) {
                return playInfo.getIntermediatePlayTimeInSeconds();
            }
        }

        return 0;
    }

    /**
     * Drops the id's timer, so getPlayTime gives 0 for it until startPlayTime creates a new one.
     */
    public synchronized void reset(String mediaId_) {
        if (mediaId_ != null && playTimeKeeper != null) {
            playTimeKeeper.remove(mediaId_);
        }
    }

    /**
     * The first item in the order always starts without a delay; later items wait for the
     * configured value, which is -1 before any createPlaylist.
     */
    public int getNextTrackDelay() {
        if (mPlayCount_ == 0) {
            return 0;
        } else {
            return nextTrackPlayDelay;
        }
    }

    /**
     * Replaces the whole playlist from config. An empty or missing "media" array throws before any
     * state is touched. An item without "src" throws midway and leaves the items before it in the
     * list.
     */
    public List<String> createPlaylist(JSONObject config) throws Exception {
        log("MusicLibrary : createPlaylist() :  begin");

        JSONArray songs = config.optJSONArray("media");

        if (songs == null || songs.length() <= 0) {
            throw new Exception("Invalid playlist media data empty/null");
        }

        log("MusicLibrary : createPlaylist() :  songs.count = " + songs.length());

        mPlayCount_ = 0;
        mCurrentPlayingMediaId_ = null;
        mCurrentPlayingMediaMetadata_ = null;
        mPlayingPosition_ = 0;
        mPlayerState_ = PlayerState.NONE;

        seekPos_.clear();
        playTimeKeeper.clear();

        nextTrackPlayDelay = -1;

        clearPlaylist();

        isShufflePlayEnabled = config.optBoolean("playShuffle", isShufflePlayEnabled);
        // Unlike "playShuffle", which keeps the current setting when absent, a missing
        // "playRepeat" turns looping off.
        isLoopPlayEnabled =  config.optBoolean("playRepeat");
        int startIndex = config.optInt("startIndex", 0);

        nextTrackPlayDelay = config.optInt("nextTrackDelay", 0);
        // Keeps the previous pause interval when "pauseTrack" is absent, so it carries over from
        // the last playlist.
        pauseAfterTracksCount_ = config.optInt("pauseTrack", pauseAfterTracksCount_);

        // seek support
        long seekTo_ = config.optLong("seekTo", -1);
        if (seekTo_ > 0) {
            seekTo_ = TimeUnit.SECONDS.toMillis(seekTo_);
        }

        log("MusicLibrary : createPlaylist() :  seekTo : " + seekTo_);

        // A positive start index rotates the list so that item comes first. Example: five items
        // with startIndex 2 give order 2,3,4,0,1. An index at or past the end adds the items in
        // their given order, and a negative one takes the plain branch below.
        if (startIndex > 0) {
            log("MusicLibrary : createPlaylist() :  startIndex : " + startIndex);

            for (int i = startIndex; i < songs.length(); i++) {
                JSONObject song = songs.optJSONObject(i);
                addToPlaylist(song);
            }

            for (int i = 0; i < startIndex && i < songs.length(); i++) {
                JSONObject song = songs.optJSONObject(i);
                addToPlaylist(song);
            }

        } else {
            for (int i = 0; i < songs.length(); i++) {
                JSONObject song = songs.optJSONObject(i);
                addToPlaylist(song);
            }
        }

        // check for shuffle play enabled
        if (this.isShufflePlayEnabled == true) {
            log("MusicLibrary : createPlaylist() :  shuffling the playlist...");
            shufflePlaylistOrder(playlistOrder);
            log("MusicLibrary : createPlaylist() :  shuffling the playlist...done");
        }

        log("MusicLibrary : createPlaylist() :  end");

        return playlistOrder;
    }

    /**
     * Empties the playlist and its per-id maps and resets the index. The keep-paused, reload and
     * seek maps are left as they are; createPlaylist clears seekPos_ itself.
     */
    public void clearPlaylist() {
        log("MusicLibrary : removeFromPlaylist() :  begin");

        playlist.clear();
        playlistOrder.clear();
        playedMediaTracker.clear();
        mediaAlbumArtUrls.clear();
        mediaFileUrls.clear();
        originalMediaInfoMap.clear();
        playTimeKeeper.clear();

        mPlayCount_ = 0;
        mCurrentMediaId_ = null;

        log("MusicLibrary : removeFromPlaylist() :  end");
    }

    /**
     * Adds each entry in turn and returns the ids in input order. A null or invalid entry throws
     * from the single-item overload, and the entries before it stay added.
     */
    public List<String> addToPlaylist(JSONArray songs) throws Exception {
        log("MusicLibrary : addToPlaylist() :  begin");

        List<String> mediaIds = null;

        if (songs == null || songs.length() <= 0) {
            throw new Exception("Invalid addToPlaylist data empty/null");
        } else {
            mediaIds = new ArrayList<String>();

            log("MusicLibrary : addToPlaylist() :  media count = " + songs.length());

            for (int i = 0; i < songs.length(); i++) {
                JSONObject song = songs.optJSONObject(i);
                String id = addToPlaylist(song);
                mediaIds.add(id);
            }
        }

        log("MusicLibrary : addToPlaylist() :  end");

        return mediaIds;
    }

    /**
     * Adds one item and returns its id. A missing "id" gets a random number. Adding an existing id
     * replaces its metadata and sources but keeps its place in the order.
     */
    public String addToPlaylist(JSONObject song) throws Exception {

        log("MusicLibrary : addToPlaylist() :  begin");

        if (song == null) {
            throw new Exception("Invalid media data empty/null");
        }

        // An empty string is a valid id here; only an absent id gets a generated one.
        String id = song.optString("id", null);

        if (id == null) {
            id = generateMediaId();
        }

        String title = song.optString("title");
        String artist = song.optString("artist");
        String album = song.optString("albumTitle");

        int trackNumber = song.optInt("albumTrackNo");
        int totalTrackCount = song.optInt("albumTrackCount");
        String genre = song.optString("genre");
        // Read as seconds and converted to milliseconds in addMedia. Example: 185 becomes 185000.
        long duration = song.optLong("duration");

        TimeUnit durationUnit = TimeUnit.SECONDS;

        String srcstr = song.optString("src", null);
        JSONObject src = null;

        // A "src" that parses as a JSON object is used as is. Anything else becomes {"url": src}.
        // Example: "a.mp3" becomes {"url":"a.mp3"}.
        if (srcstr == null || srcstr.trim().equals("")) {
            throw new Exception("Invalid src empty/null");
        } else {
            src = JSONUtils.getJsonObject(srcstr,mLogger_);
            if(src == null) {
                src = new JSONObject();
                src.putOpt("url",srcstr);
            }
        }

        String mediaUri = src.optString("url", "");

        String albumArt = song.optString("cover", null);
        String albumThumbnail = song.optString("thumbnail", null);

        addMedia(id, mediaUri, title, artist, album, genre, duration, durationUnit, src, albumArt, albumThumbnail);

        // Stored last, after addMedia has succeeded; a re-added id overwrites the earlier raw
        // JSON.
        originalMediaInfoMap.put(id, song);

        log("MusicLibrary : addToPlaylist() :  end");

        return id;
    }

    /**
     * Trims the id and removes it from the metadata, the order and the raw JSON. Returns the
     * removed metadata, or null if the id was not there. The current index is left unchanged.
     */
    public MediaMetadataCompat removeFromPlaylist(String mediaId) throws Exception {
        log("MusicLibrary : removeFromPlaylist() :  begin");

        MediaMetadataCompat removedmediaMeatadata = null;

        if (mediaId != null && mediaId.trim().length() > 0) {
            if (playlist.containsKey(mediaId.trim())) {
                removedmediaMeatadata = playlist.remove(mediaId.trim());
                playlistOrder.remove(mediaId.trim());
                originalMediaInfoMap.remove(mediaId.trim());
            }

            log("MusicLibrary : removeFromPlaylist() :  end");
        }

        return removedmediaMeatadata;
    }

    private void addMedia(String id, String mediaUri, String title, String artist, String album, String genre, long duration, TimeUnit durationUnit, JSONObject src, String albumArt, String albumThumbnail) {

        // An id already in the order keeps its position, so re-adding updates the item without
        // moving it.
        if (!playlistOrder.contains(id)) {
            playlistOrder.add(id);
        }

        playlist.put(id,
                new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaUri)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.MILLISECONDS.convert(duration, durationUnit))
                        .putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, albumArt)
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, albumThumbnail)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                        .build());

        // add image.
        mediaAlbumArtUrls.put(id, albumArt);
        // add to file
        mediaFileUrls.put(id, src);
    }

    /**
     * Uses the mode set by setSourceMode, which may be null; the default source is then used.
     */
    public JSONObject getMediaSource(String source) {
        return getMediaSource(source,sSourceMode_);
    }

    /**
     * Returns null for an id with no stored source. With a mode it tries the raw JSON path
     * modes.<mode>.src and falls back to the stored default source when that is absent.
     */
    public JSONObject getMediaSource(String source, String mode_) {
        log("MusicLibrary : getMediaSource() : begin : mediaId=" + source + " mode=" + mode_);

        JSONObject src = null;

        if (!mediaFileUrls.containsKey(source)) {
            logError("MusicLibrary : getMediaSource() : unable to get source for mediaId=" + source + " not found in list.");
        } else {

            if (mode_ != null && mode_.trim().length() > 0) {
                log("MusicLibrary : getMediaSource() : reading mode=" + mode_ + " for mediaId=" + source + "...");
                JSONObject originalJson = originalMediaInfoMap.get(source);
                if (originalJson != null) {
                    try {
                        if (originalJson.has("modes") == true) {
                            // getJSONObject throws when "modes" or the mode key is missing or not
                            // an object; the catch below then leaves src null, so the default
                            // source is used.
                            JSONObject jsonObject = originalJson.getJSONObject("modes");
                            JSONObject modeJson = jsonObject.getJSONObject(mode_.trim());
                            if (modeJson != null) {
                                src = modeJson.optJSONObject("src");
                            }
                            log("MusicLibrary : getMediaSource() :  mediaId=" + source + " mode src=" + src);
                        }
                    } catch (Exception ex_) {
                    }
                }else {
                    warn("MusicLibrary : getMediaSource() : reading mode="+mode_+" for mediaId="+source + "...warning : originalJSon missing.");
                }
                log("MusicLibrary : getMediaSource() : reading mode="+mode_+" for mediaId="+source + "...done: src="+src);
            }

            if ( src == null ) {
                src = mediaFileUrls.get(source);
            }

            log("MusicLibrary : getMediaSource() : end : mediaId="+source + " src="+src);
        }

        return src;
    }

    private String getAlbumArt(String mediaId) {
        return mediaAlbumArtUrls.containsKey(mediaId) ? mediaAlbumArtUrls.get(mediaId) : null;
    }

    /**
     * Masking off the sign bit keeps the random value non-negative, so the id is a plain decimal
     * string with no minus sign.
     */
    private String generateMediaId() {
        return String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
    }

    /**
     * Always returns null; the album-art URL is looked up, but no bitmap is loaded.
     */
    public Bitmap getAlbumBitmap(Context context, String mediaId) {
        getAlbumArt(mediaId);
        return null;
    }

    /**
     * Lists items in play order, every one marked playable. It relies on each id in the order
     * having metadata in the playlist map.
     */
    public List<MediaBrowserCompat.MediaItem> getMediaItems() {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        for (int i = 0; i < playlistOrder.size(); i++) {
            String mediaId = playlistOrder.get(i);
            if (mediaId != null) {
                MediaMetadataCompat mediaMetadata = playlist.get(mediaId);
                result.add(new MediaBrowserCompat.MediaItem(mediaMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }

        return result;
    }

    /**
     * Returns a fresh copy with the six string fields, the duration and the album-art bitmap from
     * getAlbumBitmap. The art and icon URIs are not copied.
     */
    public MediaMetadataCompat getMetadata(Context context, String mediaId) {
        if (!playlist.containsKey(mediaId)) {
            return null;
        } else {
            MediaMetadataCompat mediaMetadata = playlist.get(mediaId);
            Bitmap albumArt = getAlbumBitmap(context, mediaId);
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

            for (String key : new String[]{MediaMetadataCompat.METADATA_KEY_MEDIA_ID, MediaMetadataCompat.METADATA_KEY_MEDIA_URI, MediaMetadataCompat.METADATA_KEY_ALBUM, MediaMetadataCompat.METADATA_KEY_ARTIST, MediaMetadataCompat.METADATA_KEY_GENRE, MediaMetadataCompat.METADATA_KEY_TITLE}) {
                builder.putString(key, mediaMetadata.getString(key));
            }

            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);

            return builder.build();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    public void registerMediaErrorListener(IMediaErrorListener listener) {
        // Only one listener is kept; registering another replaces it.
        mMediaErrorListener_ = listener;
    }

    /**
     * Does nothing when no listener is registered.
     */
    public void reportMediaError(MediaMetadataCompat metadata, Exception ex_) {
        if (mMediaErrorListener_ != null) {
            mMediaErrorListener_.onMediaError(metadata, ex_);
        }
    }

    /**
     * Shuffles the list in place in one forward pass. Each position i swaps with a random index
     * from i to n-1, so every order is equally likely. Example: n=3 draws from 3, then 2, then 1
     * choices.
     */
    public void shufflePlaylistOrder(List<String> mediaIds_) {
        int n = mediaIds_.size();
        Random random = new Random();
        // The first random draw is thrown away; it does not affect how the shuffle works.
        random.nextInt();

        for (int i = 0; i < n; i++) {
            int change = i + random.nextInt(n - i);
            swap(mediaIds_, i, change);
        }
    }

    private void swap(List<String> a, int i, int change) {
        String helper = a.get(i);
        a.set(i, a.get(change));
        a.set(change, helper);
    }

    private void trace(String msg) {
        if (mLogger_ != null) {
            mLogger_.trace(msg);
        }
    }

    private void warn(String msg) {
        if (mLogger_ != null) {
            mLogger_.warn(msg);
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

    public enum PlayerState {PLAYING, BUFFERING, PAUSED, STOPPED, NONE}

    public interface IMediaErrorListener {
        void onMediaError(MediaMetadataCompat mediaMetaData_, Exception ex);

        void onPlayerError(MediaMetadataCompat mediaMetaData_, Exception ex);
    }

    /**
     * Adds up the milliseconds a media spends in PLAYING. A start time is stamped when play
     * begins, and the elapsed time is banked when play stops.
     */
    private class PlayTime {
        String mediaId;
        long watched;
        Date startTime;
        PlayerState state;

        PlayTime(String mediaId_) {
            mediaId = mediaId_;
            watched = 0;
            startTime = null;
            state = PlayerState.NONE;
        }

        /**
         * Repeating the current state does nothing, so a second PLAYING keeps the original start
         * time. Example: PLAYING, then PAUSED 4000 ms later, banks 4000.
         */
        synchronized void updateState(PlayerState state_) {
            if (state != state_) {
                state = state_;
                if (state == PlayerState.PLAYING) {
                    startTime = new Date();
                } else if (state == PlayerState.BUFFERING) {
                    countTime();
                    startTime = null;
                } else if (state == PlayerState.PAUSED) {
                    countTime();
                    startTime = null;
                } else if (state == PlayerState.STOPPED) {
                    countTime();
                    startTime = null;
                } else if (state == PlayerState.NONE) {
                    // do nothing
                }
            }
        }

        /**
         * Only adds while a start time is set, so leaving a non-playing state adds nothing.
         */
        private void countTime() {
            if (startTime != null) {
                Date end = new Date();
                long diff = end.getTime() - startTime.getTime();
                watched += diff;
            }
        }

        double getPlayTimeInSeconds() {
            if (watched > 0) {
                return watched / 1000.0;
            } else {
                return 0;
            }
        }

        /**
         * Adds the running interval to the banked total. Example: 4000 ms banked plus 2500 ms
         * since the last PLAYING gives 6.5 seconds.
         */
        double getIntermediatePlayTimeInSeconds() {
            if (startTime != null) {
                Date end = new Date();
                long diff = watched + (end.getTime() - startTime.getTime());
                return diff / 1000.0;
            } else {
                return 0;
            }
        }
    }
}
