/*
 * Turns named player commands from a web view into calls on a media-session music service, and
 * reports the results and playback changes back to the same web view. handleEvent wraps each
 * command in a MediaEvent and puts it on a MessageQueue. The queue hands it to processMessage and
 * then to doProcessEvent, which switches on the command name. Init connects a
 * MediaBrowserConnection to MusicService and answers from its setup callbacks. Every other command
 * except finish needs a connected controller; without one, the manager reinitializes with the last
 * config, waits, and re-queues the command. MediaBrowserListener callbacks, the MusicLibrary
 * singleton and several Timers produce the playing, paused, completed, countdown and sleep
 * behaviour.
 */
package com.cydara.eva.media;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.Player;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.eva.media.client.MediaBrowserHelper;
import com.cydara.eva.media.content.MusicLibrary;
import com.cydara.eva.media.service.MusicService;
import com.cydara.mmi.browser.R;
import com.cydara.mmi.browser.view.CuemeWebView;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;

import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements MessageProcessor so the MessageQueue built in the constructor can hand back each
 * queued MediaEvent through processMessage. Work that touches views is posted to the UI thread
 * with Application.runOnUiThread from there. Every event sent back to the page goes through
 * mCuemeWebview_.sendCuemeMediaPlayerResponse, either as a reply named after the command or inside
 * the shared dispatchEvent response.
 */
public class CuemeMediaPlayerManager implements MessageProcessor
{
	// generic callback id
	static final String DataKeyId="id";
	static final String DataKeyMedia="media";
	static final String DataKeyCurrentTime="currentPosition";
	static final String DataKeyDuration="duration";
	static final String DataKeyStartIndex="startIndex";
	
	private static final String SOURCE_ID="x-mediaplayer";
	private static final String FILE_SERVICE_LOGGER="com.cydara.eva.media";
	
	// events raised to the web view
	private static final String S_EventAddToPlaylistFail="addToPlaylistError";
	private static final String S_EventAddToPlaylistSuccess="addToPlaylistSuccess";
	private static final String S_EventButtonTapped="buttonTapped";
	private static final String S_EventClearPlaylistFail="clearPlaylistFail";
	private static final String S_EventClearPlaylistSuccess="clearPlaylistSuccess";
	private static final String S_EventClosedMiniPlayerView="closedMiniPlayerView";
	private static final String S_EventEnteredFullscreen="enteredFullscreen";
	private static final String S_EventEnteredMiniPlayerView="enteredMiniPlayerView";
	private static final String S_EventExitedFullscreen="exitedFullscreen";
	private static final String S_EventExitedMiniPlayerView="exitedMiniPlayerView";
	private static final String S_EventGetPlayerStateFail="getPlayerStateFail";
	private static final String S_EventGetPlayerStateSuccess="getPlayerStateSuccess";
	private static final String S_EventMediaError="mediaError";
	private static final String S_EventPauseFail="pauseFail";
	private static final String S_EventPauseSuccess="pauseSuccess";
	/**
	 * Raised by MediaBrowserListener in two cases: when a SKIPPING_TO_NEXT state ends the track
	 * because the playlist is over or autoplay is off, and when the controller reports
	 * STATE_STOPPED. The similar playCompleted name below is not raised by the code in this class.
	 */
	private static final String S_EventPlayComplete="playComplete";
	private static final String S_EventPlayCompleted="playCompleted";
	private static final String S_EventPlayError="playError";
	private static final String S_EventPlayPaused="playPaused";
	private static final String S_EventPlayResumed="playResumed";
	private static final String S_EventPlayStarted="playStarted";
	private static final String S_EventPlayStopped="playStopped";
	private static final String S_EventPlaySuccess="playSuccess";
	private static final String S_EventPlayerConnected="playerConnected";
	private static final String S_EventPlayerDisconnected="playerDisconnected";
	private static final String S_EventPlayerError="playerError";
	private static final String S_EventPlaying="playing";
	/**
	 * Raised together with playComplete, and after it, only when MusicLibrary.isPlaylistEnd() is
	 * true at the moment of a SKIPPING_TO_NEXT state. Both events carry the same metadata object.
	 */
	private static final String S_EventPlaylistComplete="playlistComplete";
	private static final String S_EventRemoveFromPlaylistFail="removeFromPlaylistFail";
	private static final String S_EventRemoveFromPlaylistSuccess="removeFromPlaylistSuccess";
	private static final String S_EventResumeFail="resumeFail";
	private static final String S_EventResumeSuccess="resumeSuccess";
	/**
	 * Raised with the exception message when the setCookies command fails. A successful setCookies
	 * sends no event, so the page only hears about failures.
	 */
	private static final String S_EventSetCookiesError="setCookiesError";
	private static final String S_EventSetCookiesSucess="setCookiesSuccess";
	private static final String S_EventSetupFail="setupFail";
	private static final String S_EventSetupSuccess="setupSuccess";
	private static final String S_EventSkipToNextFail="skipToNextFail";
	private static final String S_EventSkipToNextSuccess="skipToNextSuccess";
	private static final String S_EventSkipToPreviousFail="skipToPreviousFail";
	private static final String S_EventSkipToPreviousSuccess="skipToPreviousSuccess";
	private static final String S_EventStopFail="stopFail";
	private static final String S_EventStopSuccess="stopSuccess";
	
	private static int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE=1001;
	
	/**
	 * Each constant's name is the exact command string the web view sends, for example
	 * "cuememediaplayer_internal_start". doProcessEvent maps the incoming name through get and
	 * branches on the constant. NONE stands for any name that does not match.
	 */
	private static enum PlayerCommands
	{
		cuememediaplayer_internal_init,
		cuememediaplayer_internal_show,
		cuememediaplayer_internal_hide,
		cuememediaplayer_internal_start,
		cuememediaplayer_internal_pause,
		cuememediaplayer_internal_resume,
		cuememediaplayer_internal_stop,
		cuememediaplayer_internal_skipNextTrack,
		cuememediaplayer_internal_skipPreviousTrack,
		cuememediaplayer_internal_seekTo,
		cuememediaplayer_internal_finish,
		cuememediaplayer_internal_getPlayerState,
		cuememediaplayer_internal_requestFullscreen,
		cuememediaplayer_internal_exitFullscreen,
		cuememediaplayer_internal_requestMiniPlayerView,
		cuememediaplayer_internal_exitMiniPlayerView,
		cuememediaplayer_internal_updatePlaylist,
		cuememediaplayer_internal_addToPlaylist,
		cuememediaplayer_internal_removeFromPlaylist,
		cuememediaplayer_internal_clearPlaylist,
		cuememediaplayer_internal_getPlaylist,
		cuememediaplayer_internal_updateHeaders,
		cuememediaplayer_internal_videoMode,
		cuememediaplayer_internal_preferredBitRate,
		cuememediaplayer_internal_preferredResolution,
		cuememediaplayer_internal_updateShuffle,
		cuememediaplayer_internal_updateAutoplay,
		cuememediaplayer_internal_playParticularMedia,
		cuememediaplayer_internal_downloadStart,
		cuememediaplayer_internal_downloadCancel,
		cuememediaplayer_internal_downloadDelete,
		cuememediaplayer_internal_getDownloadStatus,
		cuememediaplayer_internal_downloadRequirements,
		cuememediaplayer_internal_pauseAllDownloads,
		cuememediaplayer_internal_resumeAllDownloads,
		cuememediaplayer_internal_setUpNextTitle,
		cuememediaplayer_internal_setCookies,
		cuememediaplayer_internal_setSleepTimer,
		NONE;
		
		/**
		 * Enum.valueOf throws IllegalArgumentException for an unknown name and
		 * NullPointerException for null, and both are swallowed here. Example: "play" yields NONE.
		 * In doProcessEvent a NONE event still triggers lazy initialization when nothing is
		 * connected, and is otherwise dropped by the switch default.
		 */
		public static PlayerCommands get(String name)
		{
			try  
			{
				Enum<PlayerCommands>e = Enum.valueOf(PlayerCommands.class, name);
				return (PlayerCommands)e;
			}
			catch(Exception e)
			{
				
			}
			return NONE;
		}
	};
	
	private String mBase_="mediaplayer";
	private IM mIMHandler_=null;
	private Logger mLogger_=null;

	private IApplicationContext mAppContext_;
	/**
	 * Assigned by MediaBrowserConnection.onConnected. The getPlayerState and videoMode branches
	 * use it instead of the helper's controller, so it stays null until a connection has been made
	 * at least once.
	 */
	private MediaControllerCompat mMediaPlayerController_=null;
	private CuemeWebView mCuemeWebview_=null;
	/**
	 * Null until initialize runs. Set back to null by shutdown and by onConnectionSuspended.
	 * doProcessEvent treats a null helper, or a helper whose getMediaController() is still null,
	 * as not connected and starts a reinitialization.
	 */
	private MediaBrowserHelper mMediaBrowserHelper;
	/**
	 * The config flags below start at these defaults. initialize reads each flag with its current
	 * value as the fallback, so an init whose config omits a key keeps the earlier setting rather
	 * than resetting it.
	 */
	private boolean mPlayerConfigForceLandscapeOnFullscreen=false;
	private boolean mPlayerConfigAutoPlayEnabled=true;
	private boolean mPlayerConfigShufflePlayEnabled=false;
	private String  mPlayerConfigMode=null;
	private String  mPlayerConfigControlsColor=null;
	/**
	 * Prefix of the autoplay countdown text. updateAutoPlayMessage appends the remaining count, so
	 * the default gives "Up next in 3". The initial config or setUpNextTitle can replace it, but
	 * only with a non-null value.
	 */
	private String  mPlayerUpNextTitle="Up next in ";
	
	/**
	 * Read from "videoGravity" in initialize, with -1 when absent. It is passed unchanged to
	 * setCuemeMediaPlayerResizeMode once setup succeeds.
	 */
	private int mPlayerVideoGravity_=-1;
	/**
	 * Config of the most recent initialize call, either a parsed String or a JSONObject.
	 * doProcessEvent passes it back into initialize when it has to reconnect before running some
	 * other command. It is null before the first init.
	 */
	private JSONObject mPlayerConfigJson_=null;
	private CuemeMediaDownloader mCuemeOfflineDownloader_=null;
	/**
	 * User agent handed to CuemeMediaDownloader when it is constructed.
	 */
	private String EVA_MEDIA_PLAYER_USER_AGENT="EVAMediaPlayer";
	private MessageQueue mEventsQueue_;
	private Handler mHandler_=null;
	/**
	 * Created once per manager and reused. start, pause and stop are driven by
	 * MediaBrowserListener and control the periodic "playing" reports.
	 */
	private PlayingStatusUpdater mPlayingStatusUpdater_= new PlayingStatusUpdater();
	/**
	 * One-shot timer armed by the setSleepTimer command. Each start replaces any earlier schedule.
	 */
	private SleepingTimer mSleepTimer_ = new SleepingTimer();
	
	/**
	 * Starts the event queue right away, so commands can be queued before any init. The downloader
	 * and MusicLibrary receive the delegate Activity, or Application.getContext() when there is no
	 * delegate. The player connection itself is only made later, by initialize.
	 */
	public CuemeMediaPlayerManager(IApplicationContext applicationContext, Logger logger, CuemeWebView cuemeWebView)
	{
		this.mAppContext_=applicationContext;
		this.mLogger_=logger;
		this.mCuemeWebview_=cuemeWebView;
		
		// init the events queue
		mEventsQueue_=new MessageQueue(this);
		mEventsQueue_.startRunning();
		
		// init the downloader
		Activity context=Application.getDelegateContext();
		// The same fallback, delegate Activity first and then Application.getContext(), is
		// repeated wherever this class needs an Activity for views or services.
		if(context == null)
		{
			context=Application.getContext();
		}
		this.mCuemeOfflineDownloader_=new CuemeMediaDownloader(context, this.mLogger_, this.EVA_MEDIA_PLAYER_USER_AGENT);
		// Every downloader event is forwarded to the page under the downloader's own event name,
		// through mDownloadEventListener_ and raiseIMEvent.
		this.mCuemeOfflineDownloader_.setDownloadListener(mDownloadEventListener_);
		
		//initialize the MediaLibrary
		MusicLibrary musicLibrary=MusicLibrary.getInstance();
		// MusicLibrary is a process-wide singleton that the service side also uses. doPlay calls
		// setContext on it again before building a playlist.
		musicLibrary.setContext(this.mAppContext_, context, mLogger_);
	}

	public void setDeviceOrientation(String orienation)
	{
		
	}
	
	/**
	 * Reports the "forceLandscapeOnFullscreen" value from the latest init. It is false until an
	 * init config sets it.
	 */
	public boolean forceLandscapeOnFullScreen()
	{
		return this.mPlayerConfigForceLandscapeOnFullscreen;
	}
	
	/**
	 * State for runOrientationRestoreTask. The timer field is non-null while a restore is pending.
	 */
	TimerTask orientationRestoreTask_ = null;
	Timer orientationRestoreTaskTimer_ = null;
	/**
	 * Cancelling the Timer also drops its scheduled task, so a pending restore to "both"
	 * orientations does not fire. The fullscreen command calls this before entering fullscreen.
	 */
	public void cancelOrientationRestoreTask()
	{
		if(this.orientationRestoreTaskTimer_ != null)
		{
			this.orientationRestoreTaskTimer_.cancel();
			this.orientationRestoreTaskTimer_=null;
		}
	}
	
	/**
	 * Replaces any earlier pending restore, so only the latest call counts. The timer is scheduled
	 * with a 5000 ms delay and a 1000 ms period. The task cancels the timer in its first run, so
	 * the orientation request to "both" runs once, about 5 seconds after this call.
	 */
	public void runOrientationRestoreTask()
	{
		if(this.orientationRestoreTaskTimer_!=null)
		{
			this.orientationRestoreTaskTimer_.cancel();
			this.orientationRestoreTaskTimer_=null;
		}
		
		orientationRestoreTask_ = new TimerTask()
		{
			@Override
			public void run()
			{
				// The orientation change goes through the web view and is posted to the UI thread,
				// because TimerTask.run executes on the Timer's own background thread.
				Application.runOnUiThread(new Runnable()
				{	
					@Override
					public void run()
					{
						mLogger_.debug("CuemeMediaPlayerManagr : runOrientationRestoreTask() : restoring orientation...");
						mCuemeWebview_.requestLandscapeOrientation("both");
						mLogger_.debug("CuemeMediaPlayerManagr : runOrientationRestoreTask() : restoring orientation...done");
					}
				});
				// Stops the fixed-rate repetition after the first run. The field is not cleared
				// here, so cancelOrientationRestoreTask may later cancel this already-cancelled
				// Timer again.
				orientationRestoreTaskTimer_.cancel();
			}
		};
		
		this.orientationRestoreTaskTimer_=new Timer();
		this.orientationRestoreTaskTimer_.scheduleAtFixedRate(orientationRestoreTask_, 5000, 1000);
	}
	/**
	 * Called from controller callbacks on non-UI threads, so the view lookups and changes are
	 * posted to the UI thread. Each button is looked up by id in the current Activity and skipped
	 * if it is absent from the layout. The enabled state itself is applied by the web view's
	 * setButtonEnabled.
	 */
	public void showPlayerControls(final boolean showNext, final boolean showPrevious)
	{
		Application.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Activity context=Application.getDelegateContext();
				if(context == null)
				{
					context=Application.getContext();
				}
				
				// exo_prev, exo_next
				View exo_player_next_button=context.findViewById(R.id.cueme_exo_player_controller_next);
				if(exo_player_next_button!= null)
				{
					mLogger_.debug("CuemeMediaPlayerManagr : showPlayerControls() : showNext="+showNext);
					mCuemeWebview_.setButtonEnabled(showNext, exo_player_next_button);
				}
				
				View exo_player_previous_button=context.findViewById(R.id.cueme_exo_player_controller_previous);
				if(exo_player_previous_button != null)
				{
					mLogger_.debug("CuemeMediaPlayerManagr : showPlayerControls() : showPrevious="+showPrevious);
					mCuemeWebview_.setButtonEnabled(showPrevious, exo_player_previous_button);
				}
			}
		});
	}
	
	/**
	 * Changes view visibility directly without posting, so the caller must already be on the UI
	 * thread. In fullscreen only the exit button is visible. Otherwise the fullscreen and back
	 * buttons are visible and exit is hidden. Nothing changes unless both fullscreen buttons exist
	 * in the layout.
	 */
	public void updatePlayerFullScreenIcons()
	{
		
		Activity context=Application.getDelegateContext();
		if(context == null)
		{
			context=Application.getContext();
		}
		
		View exo_player_fullscreen_button=context.findViewById(R.id.cueme_exo_player_controller_fullscreen);
		View exo_player_fullscreen_exit_button=context.findViewById(R.id.cueme_exo_player_controller_fullscreen_exit);	
		View exo_player_back_button=context.findViewById(R.id.cueme_exo_player_controller_back);
		
		if(exo_player_fullscreen_button!=null && exo_player_fullscreen_exit_button!=null)
		{
			if(mCuemeWebview_.isCuemeMediaPlayerInFullscreen())
			{
				exo_player_fullscreen_exit_button.setVisibility(View.VISIBLE);
				exo_player_fullscreen_button.setVisibility(View.INVISIBLE);
				exo_player_back_button.setVisibility(View.INVISIBLE);
			}
			else
			{
				exo_player_fullscreen_exit_button.setVisibility(View.INVISIBLE);
				exo_player_fullscreen_button.setVisibility(View.VISIBLE);
				exo_player_back_button.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Accepts a JSONObject, which is how initialize receives the stored config on reconnect, or a
	 * JSON string from the web view. It never returns null: a null, empty or unparseable string
	 * falls back to a new empty JSONObject, so callers can call opt* methods directly.
	 */
	private JSONObject getDataJson(Object data)
	{
		JSONObject obj=null;
		if(data != null && data instanceof JSONObject)
		{
			obj=(JSONObject)data;
		}
		else
		{
			obj=JSONUtils.getJsonObject((String)data, mLogger_);
		}
		
		if(obj==null)
			obj=new JSONObject();
		
		return obj;
	}
	/**
	 * Runs on the UI thread, because doProcessEvent posts it there. When a controller is already
	 * connected it replies with a success acknowledgement and changes nothing. Otherwise it
	 * records the config, builds a new MediaBrowserConnection and registers listeners. The
	 * acknowledgement is then sent later from the setup callbacks. The data argument can be the
	 * raw command string or the stored JSONObject.
	 */
	public void initialize(final String eventName, final String target, final Object data)
	{
		if(this.mMediaBrowserHelper != null && this.mMediaBrowserHelper.getMediaController() != null)
		{
			this.mLogger_.debug("CuemeMediaPlayerManager : initialize() : already initialized");
			raiseAcknowledgementResponseEvent(eventName, target, data, true);
			return;
		}
		this.mLogger_.debug("CuemeMediaPlayerManager : initialize() : begin");
		
		Context context=Application.getDelegateContext();
		if(context == null)
		{
			context=Application.getContext();
		}
		
		// An absent or unparseable config becomes an empty object, so each option below falls back
		// to its default or to its previous value.
		JSONObject playerConfig=getDataJson(data);
		
		// Saved before any connection attempt, so that a later command arriving while disconnected
		// can reinitialize with these same settings.
		this.mPlayerConfigJson_=playerConfig;
		
		// check for hidden
		boolean initPlayerInHiddenMode=playerConfig.optBoolean(DataKeyMediaPlayerHidden,false);
		
		// get if forceLandscape on fullScreen
		this.mPlayerConfigForceLandscapeOnFullscreen=playerConfig.optBoolean(DataKeyMediaPlayerForceLandscape,this.mPlayerConfigForceLandscapeOnFullscreen);
		
		// check if autoplay is enabled
		this.mPlayerConfigAutoPlayEnabled=playerConfig.optBoolean(DataKeyEnabledAutoPlay, this.mPlayerConfigAutoPlayEnabled);
		
		// check if shuffle playback is enabled
		this.mPlayerConfigShufflePlayEnabled=playerConfig.optBoolean(DataKeyEnabledShuffle, this.mPlayerConfigShufflePlayEnabled);
		
		// check the controls color
		this.mPlayerConfigControlsColor=playerConfig.optString(DataKeyMediaPlayerControlsColor, this.mPlayerConfigControlsColor);
		
		// check for videoGravity
		this.mPlayerVideoGravity_ = playerConfig.optInt(DataKeyMediaPlayerVideoGravity,-1);
		
		// check for logoThumbnail
		final String playerDefaultAlbumCoverUrl_=playerConfig.optString("logoThumbnail",null);
		
		//upnext title
		final String upnextTitle=playerConfig.optString("upNextTitle",null);
		
		// The title is replaced only when the key is present, so an init without "upNextTitle"
		// keeps whatever title was set before.
		if(upnextTitle != null)
		{
			this.mPlayerUpNextTitle=upnextTitle;
		}
		
		// pass the cookie manager to media library
		MusicLibrary.getInstance().setDefaultCookieManager(mCuemeWebview_.getDefaultCookieManager());
		
		// pass the cookies to media helper
		final String cookies=playerConfig.optString("cookies", null);
		// Cookies go to the CuemeMediaHelper singleton. The updateHeaders, setCookies and start
		// commands write to the same place, and the most recent writer wins.
		if(cookies != null)
		{
			CuemeMediaHelper.getInstance().setCookies(cookies);
		}
		
		// The setup callbacks below may run after this method returns. The acknowledgement is
		// therefore sent from onSetupSuccess or onSetupFail, not at the end of initialize.
		// A helper still connecting from an earlier call is released before it is replaced.
		if(this.mMediaBrowserHelper != null)
		{
			this.mMediaBrowserHelper.release();
		}
		// Binds to MusicService and shares the MusicLibrary singleton with it, so playlist data
		// built here is visible on the service side.
		this.mMediaBrowserHelper=new MediaBrowserConnection(this.mAppContext_, context, MusicLibrary.getInstance(), this.mLogger_);
		// This callback receives the playback-state and metadata changes that drive almost every
		// event sent to the page. It is registered before setup begins.
		this.mMediaBrowserHelper.registerCallback(new MediaBrowserListener());
		this.mMediaBrowserHelper.setup(new MediaBrowserHelper.IMediaPlayerSetupListener()
		{
			// The view work, attaching the ExoPlayer, resize mode, show or hide, and cover image,
			// is posted to the UI thread. The success acknowledgement is sent right after posting,
			// so the page may receive it before that runnable has run.
			@Override
			public void onSetupSuccess(MediaControllerCompat mediaController)
			{
				mLogger_.debug("CuemeMediaPlayerManager : IMediaPlayerSetupListener#onSetupSuccess : successfully initialized media service.");
				Application.runOnUiThread(new Runnable()
				{	
					@Override
					public void run()
					{
						// attach the player to the web view
						mCuemeWebview_.setCuemePlayer(MusicLibrary.getInstance().getExoPlayerInstance());
						mCuemeWebview_.setCuemeMediaPlayerResizeMode(mPlayerVideoGravity_);
						
						// The "hidden" flag from the init config decides whether the player view
						// starts hidden or shown. Later show and hide commands can change it.
						if(initPlayerInHiddenMode)
						{
							mLogger_.debug("CuemeMediaPlayerManager : IMediaPlayerSetupListener#onSetupSuccess : initialize in hidden mode.");
							mCuemeWebview_.hideCuemePlayer();
						}
						else
						{
							mLogger_.debug("CuemeMediaPlayerManager : IMediaPlayerSetupListener#onSetupSuccess : initialize in visible mode.");
							mCuemeWebview_.showCuemePlayer();
						}
						
						// set the cover image
						if(playerDefaultAlbumCoverUrl_ != null)
						{
							mLogger_.debug("CuemeMediaPlayerManager : initialize() : setting player cover image...");
							mCuemeWebview_.setCuemeMediaPlayerAlbumCover(playerDefaultAlbumCoverUrl_);
							mLogger_.debug("CuemeMediaPlayerManager : initialize() : setting player cover image...done");
						}
					}
				});
				
				// Replies to the command that started initialization. For a reconnect started by
				// doProcessEvent, this reply is named cuememediaplayer_internal_init and has a
				// null target.
				raiseAcknowledgementResponseEvent(eventName, target, data, true);
			}
			
			@Override
			public void onSetupFail(String message)
			{
				mLogger_.error("CuemeMediaPlayerManager : IMediaPlayerSetupListener#onSetupFail : media player error %s", message);
				CuemeMediaPlayerError.INIT_ERROR.toJson(null, null, message);
				raiseAcknowledgementResponseEvent(eventName, target, data, false);
			}

			@Override
			public void onConnectionSuspended(String message)
			{
				mLogger_.error("CuemeMediaPlayerManager : IMediaPlayerSetupListener#onDestroy : media player released.");

				// detach the player
				mCuemeWebview_.setCuemePlayer(null);
				mMediaBrowserHelper=null;
			}
			
			@Override
			public void onDestroy(String message)
			{
				mLogger_.error("CuemeMediaPlayerManager : IMediaPlayerSetupListener#onDestroy : media player released.");
				
				// detach the player
				mCuemeWebview_.setCuemePlayer(null);
			}
		});
		
		// Both callbacks first mark the failed item as current and STOPPED in MusicLibrary. That
		// way the "media" metadata attached to the event describes the item that failed. They then
		// raise mediaError or playerError. Any exception while building the event is only logged.
		MusicLibrary.getInstance().registerMediaErrorListener(new MusicLibrary.IMediaErrorListener()
		{
			@Override
			public void onMediaError(MediaMetadataCompat mmc,  Exception exception)
			{
				try
				{
					mLogger_.error("CuemeMediaPlayerManager : MusicLibrary()#onMediaError : exception %s", exception.getMessage());
					
					if(mmc != null)
					{
						String mediaId=mmc.getDescription().getMediaId();
						MusicLibrary.getInstance().updateCurrentPlayingMedia(mediaId);
						MusicLibrary.getInstance().updatePlayerState(MusicLibrary.PlayerState.STOPPED);
					}
					
					// Builds {errorCode: 4001, errorMessage: "player_error", errorDescription:
					// exception message}. When the exception has no message, toJson(String)
					// substitutes the default "player error.".
					JSONObject jsonError=CuemeMediaPlayerError.PLAYER_ERROR.toJson(exception.getMessage());
					// org.json putOpt skips a null value, so "media" is left out when the library
					// has no current metadata.
					jsonError.putOpt("media", MusicLibrary.getInstance().getCurrentMediaMetaData());
					raiseIMEvent(S_EventMediaError, null, jsonError);
				}
				catch (Exception e)
				{
					mLogger_.error("MCuemeMediaPlayerManager: MusicLibrary()#onMediaError : exception %s", e);
				}
			}
			
			// Same flow as onMediaError, except that the page receives playerError instead of
			// mediaError.
			@Override
			public void onPlayerError(MediaMetadataCompat mmc, Exception exception)
			{
				try
				{
					mLogger_.error("CuemeMediaPlayerManager : MusicLibrary()#onPlayerError : exception %s", exception.getMessage());
					if(mmc != null)
					{
						String mediaId=mmc.getDescription().getMediaId();
						MusicLibrary.getInstance().updateCurrentPlayingMedia(mediaId);
						MusicLibrary.getInstance().updatePlayerState(MusicLibrary.PlayerState.STOPPED);
					}
					JSONObject jsonError=CuemeMediaPlayerError.PLAYER_ERROR.toJson(exception.getMessage());
					jsonError.putOpt("media", MusicLibrary.getInstance().getCurrentMediaMetaData());
					raiseIMEvent(S_EventPlayerError, null, jsonError);		
				}
				catch (Exception e)
				{	
					mLogger_.error("MCuemeMediaPlayerManager: MusicLibrary()#onPlayerError : exception %s", e);
				}
			}
		});
		
		this.mLogger_.debug("CuemeMediaPlayerManager : initialize() : end");
	}
	
	/**
	 * Releases the player connection first and then the download service. Each release has its own
	 * catch, including for Error, so a failure in one still lets the other run. The event queue
	 * keeps running; unInit stops it.
	 */
	public void shutdown()
	{	
		this.mLogger_.debug("CuemeMediaPlayerManager : shutdown() : begin");
		
		if(this.mMediaBrowserHelper != null)
		{
			try
			{
				this.mLogger_.debug("CuemeMediaPlayerManager : shutdown() : releasing player...");
				this.mMediaBrowserHelper.release();
				// Clearing the reference after release means that the next queued command other
				// than init or finish triggers a fresh initialization.
				this.mMediaBrowserHelper=null;
				this.mLogger_.debug("CuemeMediaPlayerManager : shutdown() : releasing player...done");
			}
			catch(Exception | Error e)
			{
				this.mLogger_.error("CuemeMediaPlayerManager : shutdown() : releasing player...done");
			}
		}
		
		// release downloader
		if(this.mCuemeOfflineDownloader_ != null)
		{	
			try
			{
				this.mLogger_.debug("CuemeMediaPlayerManager : shutdown() : releasing downloader...");
				this.mCuemeOfflineDownloader_.shutdownDownloadService();
				this.mLogger_.debug("CuemeMediaPlayerManager : shutdown() : releasing downloader...");
			}
			catch (Exception e)
			{
				this.mLogger_.error("CuemeMediaPlayerManager : shutdown() : releasing downloader...exception %s",e);
				
			}
			catch (Error e)
			{
				this.mLogger_.error("CuemeMediaPlayerManager : shutdown() : releasing downloader...error %s",e);
			}
		}
		
		this.mLogger_.debug("CuemeMediaPlayerManager : shutdown() : end");	
	}
	
	/**
	 * One listener is shared by every control that registerMediaPlayerControllers wires up, and it
	 * dispatches on the view id. Each branch cancels or leaves alone the autoplay countdown as
	 * shown below.
	 */
	View.OnClickListener clickListener= new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			int id=view.getId();
			if(R.id.cueme_exo_player_controller_fullscreen == id)
			{
				mLogger_.debug("CuemeMediaPlayerManager : OnClickListener() : cueme_exo_player_controller_fullscreen clicked");
				// Asks for landscape before switching to fullscreen. The exit branch below does
				// the reverse, asking for portrait before leaving fullscreen.
				mCuemeWebview_.requestLandscapeOrientation("landscape");
				mCuemeWebview_.requestCuemePlayerFullscreen();
			}
			else if (R.id.cueme_exo_player_controller_fullscreen_exit == id)
			{
				mLogger_.debug("CuemeMediaPlayerManager : OnClickListener() : cueme_exo_player_controller_fullscreen_exit clicked");
				
				mCuemeWebview_.requestLandscapeOrientation("portrait");
				mCuemeWebview_.exitCuemePlayerFullscreen();
			}
			else if (R.id.cueme_exo_player_controller_next== id || R.id.exo_next ==id)
			{
				mLogger_.debug("CuemeMediaPlayerManager : OnClickListener() : cueme_exo_player_controller_next  clicked");
				//procecess in next event
				cancelAutoPlayTaskTimer();
	            // The autoplay countdown is cancelled first, so it cannot fire its own skip as
	            // well. The skip then goes through handleEvent from a background thread after 500
	            // ms, which keeps it in order with other queued commands and makes it report
	            // skipToNextSuccess or skipToNextFail like a page request.
	            new Thread(new Runnable()
				{
					@Override
	                public void run()
					{
	                    try {Thread.sleep(500);} catch(Exception e){}
	                    handleEvent(PlayerCommands.cuememediaplayer_internal_skipNextTrack.name(), null, null);
	                }
				}).start();
			}
			else if (R.id.cueme_exo_player_controller_previous == id  || R.id.exo_prev == id)
			{
				mLogger_.debug("CuemeMediaPlayerManager : OnClickListener() : cueme_exo_player_controller_previous clicked");
				// The previous-track path works like the next-track path: it cancels the
				// countdown, then queues a skipPreviousTrack command after 500 ms.
				cancelAutoPlayTaskTimer();
				//procecess in next event
				new Thread(new Runnable()
				{
					@Override
	                public void run()
					{
	                    try {Thread.sleep(500);} catch(Exception e){}
	                    //procecess in next event
	                    handleEvent(PlayerCommands.cuememediaplayer_internal_skipPreviousTrack.name(), null, null);
	                }
				}).start();
			}
			else if (R.id.cueme_exo_player_controller_back == id)
			{
				mLogger_.debug("CuemeMediaPlayerManager : OnClickListener() : cueme_exo_player_controller_back clicked");
				cancelAutoPlayTaskTimer();
				// The back button performs no player action here. It only tells the page through a
				// buttonTapped event with the data "back".
				raiseIMEvent(S_EventButtonTapped, null, "back");
			}
			else if (R.id.miniClose == id)
			{
				//pause the player
				mLogger_.debug("CuemeMediaPlayerManager : OnClickListener()#miniClose : closing miniplayer...");
				// Pauses the player only if a helper exists, then closes the mini player in any
				// case. The pause is a transport request, so the page hears about it later through
				// the playPaused state event.
				if(mMediaBrowserHelper != null)
				{
					mLogger_.debug("CuemeMediaPlayerManager : OnClickListener()#miniClose : pausing player...");
					mMediaBrowserHelper.getTransportControls().pause();
					mLogger_.debug("CuemeMediaPlayerManager : OnClickListener()#miniClose : pausing player...done");
				}
				// disable miniplayer
				mCuemeWebview_.closeMiniPlayer();
				
				mLogger_.debug("CuemeMediaPlayerManager : OnClickListener()#miniClose : closing miniplayer...done");
			}
			else if (R.id.miniPlayBtn == id)
			{
				//start the player
				mLogger_.debug("CuemeMediaPlayerManager : OnClickListener()#miniPlayBtn : playing miniplayer...");
				if(mMediaBrowserHelper != null)
				{
					// Requests play and passes true to showMiniPlayerController. The pause branch
					// below passes false. Neither runs without a helper.
					mMediaBrowserHelper.getTransportControls().play();
					mCuemeWebview_.showMiniPlayerController(true);
				}
				mLogger_.debug("CuemeMediaPlayerManager : OnClickListener()#miniPlayBtn : playing miniplayer...done");
			}
			else if (R.id.miniPauseBtn == id)
			{
				//pause the player
				mLogger_.debug("CuemeMediaPlayerManager : OnClickListener()#miniPauseBtn : pausing miniplayer...");
				if(mMediaBrowserHelper != null)
				{
					mMediaBrowserHelper.getTransportControls().pause();
					mCuemeWebview_.showMiniPlayerController(false);
				}
				mLogger_.debug("CuemeMediaPlayerManager : OnClickListener()#miniPauseBtn : pausing miniplayer...done");
			}
		}
	};
	
	/**
	 * Wires the shared clickListener to each control that exists in the current Activity's layout,
	 * and skips ids that are missing. It must run after the player layout is in place, since it
	 * finds the views by id.
	 */
	public void registerMediaPlayerControllers()
	{	
		this.mLogger_.debug("CuemeMediaPlayerManager : registerMediaPlayerControllers() : begin");
		
		Activity context=Application.getDelegateContext();
		if(context == null)
		{
			context=Application.getContext();
		}
		ImageButton exo_player_next_button=(ImageButton)context.findViewById(R.id.cueme_exo_player_controller_next);
		if(exo_player_next_button != null)
		{
			this.mLogger_.debug("CuemeMediaPlayerManager : registerMediaPlayerControllers() : registering next");
			exo_player_next_button.setOnClickListener(this.clickListener);
		}
		
		ImageButton exo_player_previous_button=(ImageButton)context.findViewById(R.id.cueme_exo_player_controller_previous);
		if(exo_player_previous_button != null)
		{
			this.mLogger_.debug("CuemeMediaPlayerManager : registerMediaPlayerControllers() : registering previous");
			exo_player_previous_button.setOnClickListener(this.clickListener);
		}
		
		ImageView exo_player_fullscreen_button=(ImageView)context.findViewById(R.id.cueme_exo_player_controller_fullscreen);
		if(exo_player_fullscreen_button != null)
		{
			this.mLogger_.debug("CuemeMediaPlayerManager : registerMediaPlayerControllers() : registering fullscreen");
			exo_player_fullscreen_button.setOnClickListener(this.clickListener);
		}
		
		ImageView exo_player_fullscreen_exit_button=(ImageView)context.findViewById(R.id.cueme_exo_player_controller_fullscreen_exit);
		if(exo_player_fullscreen_exit_button != null)
		{
			exo_player_fullscreen_exit_button.setOnClickListener(this.clickListener);
		}
		
		
		ImageButton exo_player_back_button=(ImageButton)context.findViewById(R.id.cueme_exo_player_controller_back);
		if(exo_player_back_button != null)
		{
			this.mLogger_.debug("CuemeMediaPlayerManager : registerMediaPlayerControllers() : registering back");
			exo_player_back_button.setOnClickListener(this.clickListener);
		}
		
		// attach click handlers for miniplayer
		View miniPlayBtn=context.findViewById(R.id.miniPlayBtn);
		if(miniPlayBtn != null)
		{
			this.mLogger_.debug("CuemeMediaPlayerManager : registerMediaPlayerControllers() : registering miniPlayBtn");
			miniPlayBtn.setOnClickListener(this.clickListener);
		}
		
		View miniPauseBtn=context.findViewById(R.id.miniPauseBtn);
		if(miniPauseBtn != null)
		{
			this.mLogger_.debug("CuemeMediaPlayerManager : registerMediaPlayerControllers() : registering miniPauseBtn");
			miniPauseBtn.setOnClickListener(this.clickListener);
		}
		
		View miniCloseBtn=context.findViewById(R.id.miniClose);
		if(miniCloseBtn != null)
		{
			this.mLogger_.debug("CuemeMediaPlayerManager : registerMediaPlayerControllers() : registering miniCloseBtn");
			miniCloseBtn.setOnClickListener(this.clickListener);
		}
		
		ViewGroup miniPlayerBar=(ViewGroup)context.findViewById(R.id.minimizedPlayerBar);
		if(miniPlayerBar != null)
		{
			this.mLogger_.debug("CuemeMediaPlayerManager : registerMediaPlayerControllers() : registering miniPlayerBar");
			miniPlayerBar.setOnClickListener(this.clickListener);
		}
		
		this.mLogger_.debug("CuemeMediaPlayerManager : registerMediaPlayerControllers() : end");
	}
	
	/**
	 * Stops only the event queue started in the constructor. The player and downloader are
	 * released by shutdown or by the finish command.
	 */
	public void unInit() throws Exception
	{
		this.mLogger_.debug("CuemeMediaPlayerManager : unInit()");
		this.mEventsQueue_.stopQueue();
	}
	
	/**
	 * Public entry point for page commands and internal re-dispatch. It only wraps the command and
	 * queues it. The result reaches the page later, as an acknowledgement or an event.
	 */
	public void handleEvent(String name, String target, String data)
	{
		MediaEvent event = this.new MediaEvent(name, target, data);
		handleEvent(event);
	}
	
	/**
	 * doProcessEvent also calls this to put a command back on the queue after starting a
	 * reconnection.
	 */
	public void handleEvent(MediaEvent evt)
	{	
		this.mEventsQueue_.addMessageToQueue(evt);
	}
	
	/**
	 * Only MediaEvent objects are queued by this class, which makes the cast hold. The return
	 * value is 0 whatever happened in doProcessEvent.
	 */
	@Override
	public int processMessage(Object pMessage)
	{
		this.doProcessEvent((MediaEvent)pMessage);
		return 0;
	}
	
	/**
	 * All notifications share the one response name "cuememediaplayer_internal_dispatchEvent",
	 * with the specific event name as the second argument. The target parameter is only logged and
	 * is not sent to the page.
	 */
	private void raiseIMEvent(final String eventName, final String target, final Object eventData)
	{
		this.mLogger_.debug("CuemeMediaPlayerManager : raiseIMEvent() : event="+eventName+" target="+target+" data="+eventData);
		this.mCuemeWebview_.sendCuemeMediaPlayerResponse("cuememediaplayer_internal_dispatchEvent", eventName, eventData, true);
	}
	
	/**
	 * The response carries the event name, the target and the success flag, with null data.
	 */
	private void raiseAcknowledgementResponseEvent(final String eventName, final String target, final Object data, final boolean success)
	{
		// raise initResponse
		this.mCuemeWebview_.sendCuemeMediaPlayerResponse(eventName, target, null, success);
	}
	
	/**
	 * These five notify methods are public callbacks. Each raises its view-state event with an
	 * empty string as data.
	 */
	public void enteredFullScreen()
	{
		raiseIMEvent(S_EventEnteredFullscreen, null, "");
	}
	
	public void exitedFullScreen()
	{
		raiseIMEvent(S_EventExitedFullscreen, null, "");
	}
	
	public void enteredMiniPlayerView()
	{
		raiseIMEvent(S_EventEnteredMiniPlayerView, null, "");
	}
	
	public void exitedMiniPlayerView()
	{	
		raiseIMEvent(S_EventExitedMiniPlayerView, null, "");
	}
	
	public void closedMiniPlayer()
	{
		raiseIMEvent(S_EventClosedMiniPlayerView, null, "");
	}
	/**
	 * Returns null when nothing is connected or the session has no current media id. Otherwise it
	 * returns MusicLibrary's JSON for the session's current item. This follows the controller's
	 * metadata, while the event paths use MusicLibrary.getCurrentMediaMetaData() directly.
	 */
	public JSONObject getCurrentMediaMetaData()
	{	
		JSONObject jsonData=null;
		if(mMediaBrowserHelper != null && mMediaBrowserHelper.getMediaController() != null)
		{
			MediaMetadataCompat mediaMetadataCompat=this.mMediaBrowserHelper.getMediaController().getMetadata();
			if(mediaMetadataCompat != null && mediaMetadataCompat.getDescription() != null && mediaMetadataCompat.getDescription().getMediaId()!= null)
			{
				String mediaId=mediaMetadataCompat.getDescription().getMediaId();
				jsonData = MusicLibrary.getInstance().getMetadataJson(mediaId);
			}
		}
		return jsonData;
	}
	
	/**
	 * Reads the ExoPlayer directly instead of going through the media controller. Buffering with
	 * playWhenReady set counts as playing. A ready but paused player, which has playWhenReady
	 * false, does not, and neither does an ended or idle one.
	 */
	public boolean isPlayingForUIThread()
	{
		Player player=MusicLibrary.getInstance().getExoPlayerInstance();
		return (player != null && player.getPlaybackState() != Player.STATE_ENDED && player.getPlaybackState() != Player.STATE_IDLE && player.getPlayWhenReady());
	}
	
	/**
	 * PLAYING, BUFFERING and CONNECTING all count as playing, so a sleep timer firing during
	 * buffering still pauses. Returns false when there is no helper, no controller or no playback
	 * state.
	 */
	private boolean isPlaying()
	{
		boolean playing=false;
		if(this.mMediaBrowserHelper != null && this.mMediaBrowserHelper.getMediaController() != null)
		{	
			PlaybackStateCompat state =this.mMediaBrowserHelper.getMediaController().getPlaybackState();
			if(state != null)
			{
				int stateValue=state.getState();
				playing =  (stateValue == PlaybackStateCompat.STATE_PLAYING || stateValue == PlaybackStateCompat.STATE_BUFFERING|| stateValue == PlaybackStateCompat.STATE_CONNECTING);
			}
		}
		return playing;
	}
	
	/**
	 * Returns the raw PlaybackStateCompat state code, or -1 when there is no connection or no
	 * state.
	 */
	private int getPlayerState()
	{
		if(this.mMediaBrowserHelper != null && this.mMediaBrowserHelper.getMediaController() != null)
		{	
			PlaybackStateCompat state =this.mMediaBrowserHelper.getMediaController().getPlaybackState();
			if(state != null)
			{
				return state.getState();
			}
		}
		return -1;
	}
	
	/**
	 * Stores the controller's position, in milliseconds, against the current media id through
	 * MusicLibrary.setSeekTo. The callers are skip, reload, videoMode and playParticularMedia.
	 * onMetadataChanged later calls resetSeekTo once the next item starts.
	 */
	private void updateCurrentMediaPosition()
	{
		if(this.mMediaBrowserHelper != null && this.mMediaBrowserHelper.getMediaController() != null)
		{	
			MediaMetadataCompat mediaMetadataCompat=this.mMediaBrowserHelper.getMediaController().getMetadata();
			if(mediaMetadataCompat != null && mediaMetadataCompat.getDescription() != null && mediaMetadataCompat.getDescription().getMediaId() != null)
			{
				String mediaId=mediaMetadataCompat.getDescription().getMediaId();
				PlaybackStateCompat state =this.mMediaBrowserHelper.getMediaController().getPlaybackState();
				if(state != null)
				{	
					long seekPos=state.getPosition();
	        		// A position of 0 is not stored, so a track still at its start leaves any
	        		// earlier saved value in place.
	        		if(seekPos > 0)
	        		{
	        			mLogger_.debug("MCuemeMediaPlayerManager: updateCurrentMediaPosition() : keeping track of seekPosition for mediaId="+mediaId+" seekTo="+seekPos);
		        		MusicLibrary.getInstance().setSeekTo(mediaId, seekPos);
		        		mLogger_.debug("MCuemeMediaPlayerManager: updateCurrentMediaPosition() : keeping track of seekPosition for mediaId="+mediaId+" seekTo="+seekPos+": done");
	        		}
				}
			}
		}
	}
	
	/**
	 * Runs on the queue's thread. init and finish are handled even when nothing is connected.
	 * Every other command needs a connected controller. Without one, the command causes a
	 * reconnect and is re-queued rather than run.
	 */
	public void doProcessEvent(final MediaEvent event)
	{
		final String eventName=event.getEventName();
		final String target=event.getEventTarget();	
		final String eventData=event.getEventData();
		
		this.mLogger_.debug("CuemeMediaPlayerManager : doProcessEvent() :  begin : eventName = %s",eventName);
		
		// initialize is posted to the UI thread. Its acknowledgement comes later, from the setup
		// callbacks, rather than from this method.
		if(PlayerCommands.get(eventName) == PlayerCommands.cuememediaplayer_internal_init)
		{
			Application.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mLogger_.debug("CuemeMediaPlayerManager : doProcessEvent() :  init player...");
					initialize(eventName, target, eventData);
					mLogger_.debug("CuemeMediaPlayerManager : doProcessEvent() :  init player...done");
				}
			});
		}
		else if(PlayerCommands.get(eventName) == PlayerCommands.cuememediaplayer_internal_finish)
		{
			// finish does nothing, and sends no reply, when no helper exists. Inside, the order
			// matters: doStop uses mMediaBrowserHelper, which shutdown then releases and clears.
			// doStop still raises stopSuccess or stopFail.
			if(this.mMediaBrowserHelper != null)
			{
				Application.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							mLogger_.debug("CuemeWebview : onDestroy() : shutting down...");
							
							// hide the player
							mCuemeWebview_.hideCuemePlayer();
							doStop(eventName,target);
							shutdown();
							
							mLogger_.debug("CuemeWebview : onDestroy() : shutting down...done");
						}
						catch(Exception e)
						{
							mLogger_.error("CuemeWebview : onDestroy() : exception "+e);
						}	
						catch(Error e)
						{
							mLogger_.error("CuemeWebview : onDestroy() : exception "+e);
						}	
						mLogger_.debug("CuemeWebview : onDestroy() : end");
					}
				});
			}
		}
		else
		{
			// Lazy reconnection: initialize with the last config is posted to the UI thread, this
			// thread sleeps 2000 ms, and then the same event is queued again. If the controller is
			// still missing when the event comes back, the cycle repeats, and initialize replaces
			// the pending helper each time. Before the first init the stored config is null, which
			// getDataJson turns into an empty config.
			if(this.mMediaBrowserHelper == null || this.mMediaBrowserHelper.getMediaController() == null)
			{
				this.mLogger_.debug("CuemeMediaPlayerManager : doProcessEvent() : initializing mediaBrowserHelper...");
				Application.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// initialize with the last player config
						initialize(PlayerCommands.cuememediaplayer_internal_init.name(), null, mPlayerConfigJson_);
					}
				});
				try
				{
					// sleep to initialize
					Thread.sleep(2000);
				}
				catch(Exception e)
				{}
				
				// send event to queue to be processed if thread is available
				this.handleEvent(event);
				
				this.mLogger_.debug("CuemeMediaPlayerManager : doProcessEvent() : initializing mediaBrowserHelper...done");
			}
			else
			{		
				switch(PlayerCommands.get(eventName))
				{	
					case cuememediaplayer_internal_show:
					{
						Application.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mCuemeWebview_.showCuemePlayer();
							}
						});
					}
					break;
					
					case cuememediaplayer_internal_hide:
					{
						Application.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mCuemeWebview_.hideCuemePlayer();
							}
						});
					}
					break;
					
					case cuememediaplayer_internal_start:
					{
						doPlay(eventName, target, eventData);
					}
					break;
					
					// With "replayCurrentMedia": true and a visible player, the current item is
					// reloaded in place. keepPausedState is the opposite of wasPlaying: a paused,
					// visible player calls doReload(true) and stays paused afterwards. Success
					// raises no event; failures raise setCookiesError.
					case cuememediaplayer_internal_setCookies:
					{
						try
						{
							JSONObject playerConfig=getDataJson(eventData);
							if(playerConfig == null)
							{
								throw new Exception("Invalid data empty/null");
							}
							
							// check the player is initialized
							if(this.mMediaBrowserHelper == null)
							{
								throw new Exception("SetCookies event must be called after 'init' event");
							}
							
							// pass the cookies to media helper
							final String cookies=playerConfig.optString("cookies", null);
							if(cookies != null)
							{
								mLogger_.debug("CuemeMediaPlayerManager : setCookies() :  setting cookies...");
								CuemeMediaHelper.getInstance().setCookies(cookies);
								mLogger_.debug("CuemeMediaPlayerManager : setCookies() :  setting cookies...done");
							}
							
							// check if we need reload video
							Boolean replayCurrentMedia=playerConfig.optBoolean("replayCurrentMedia", false);
							
							if(replayCurrentMedia == true)
							{
								mLogger_.debug("CuemeMediaPlayerManager : setCookies() : replayCurrentMedia="+replayCurrentMedia);
								boolean wasPlaying=isPlaying(); 
								boolean mediaPlayerVisible_=mCuemeWebview_.isCuemePlayerShown();
								// get whether to keep media paused
								boolean keepPausedState=wasPlaying?false:true;
								mLogger_.debug("CuemeMediaPlayerManager : setCookies() : reload media, keepPausedState="+keepPausedState);
								
								// reload playing media if its visible, else ignore message
								if(mediaPlayerVisible_)
								{
									// reload playing media
									mLogger_.debug("CuemeMediaPlayerManager : setCookies() :  reloading current media...");
									doReload(keepPausedState);
									mLogger_.debug("CuemeMediaPlayerManager : setCookies() :  reloading current media...done");
								}
								else
								{
									mLogger_.debug("CuemeMediaPlayerManager : setCookies() :  player is not visible, ignoring reloading media file.");
								}
							}
						}
						catch (Exception e)
						{
							mLogger_.error("CuemeMediaPlayerManager: setCookies()  :  exception %s",e);
							mLogger_.error(e);
							raiseIMEvent(S_EventSetCookiesError, target, e.getMessage());
						}
					}
					break;
					
					// "sleepAfter" is in milliseconds. SleepingTimer.start cancels any earlier
					// timer first, so a missing or non-positive value only cancels. Example:
					// {"sleepAfter":600000} pauses about 10 minutes later, if the player is still
					// playing then. No event is raised for setting the timer.
					case cuememediaplayer_internal_setSleepTimer:
					{
						try
						{
							this.mLogger_.debug("CuemeMediaPlayerManager: setSleepTimer()  :  setting sleep timer...");
							
							JSONObject data=getDataJson(eventData);
							long sleepAfter=data.optLong("sleepAfter",-1);
							this.mSleepTimer_.start(sleepAfter);
							
							this.mLogger_.debug("CuemeMediaPlayerManager: setSleepTimer()  :  setting sleep timer...done: sleepAfter="+sleepAfter+" ms");
						}
						catch (Exception e)
						{
							this.mLogger_.error("CuemeMediaPlayerManager: setSleepTimer()  :  setting sleep timer...exception %s",e);
						}
					}
					break;
					
					// "autoPause": true suppresses the pauseSuccess event. The playPaused state
					// event from the listener still follows once the controller reports PAUSED.
					case cuememediaplayer_internal_pause:
					{
						JSONObject data = getDataJson(eventData);
						boolean isAutoPause=data.optBoolean("autoPause", false);
						doPause(eventName,target, isAutoPause);
					}
					break;
					
					case cuememediaplayer_internal_resume:
					{
						doResume(eventName, target);
					}
					break;
					
					case cuememediaplayer_internal_skipNextTrack:
					{
						doSkipToNext(eventName, target);
					}
					break;
					
					case cuememediaplayer_internal_skipPreviousTrack:
					{
						doSkipToPrevious(eventName, target);
					}
					break;
					
					case cuememediaplayer_internal_stop:
					{
						doStop(eventName, target);
					}
					break;
					
					// Both addToPlaylist and updatePlaylist append items through addToPlaylist.
					// Neither replaces the existing list; only the start command rebuilds the
					// playlist from scratch.
					case cuememediaplayer_internal_addToPlaylist:
					{	
						//append to existing playlist
						this.addToPlaylist(eventName, target, eventData);
					}
					break;
					case cuememediaplayer_internal_updatePlaylist:
					{	
						//update to playlist
						this.addToPlaylist(eventName, target, eventData);
					}
					break;
					case cuememediaplayer_internal_removeFromPlaylist:
					{
						//rmove from playlist
						this.removeFromPlaylist(eventName, target, eventData);
					}
					break;
					case cuememediaplayer_internal_clearPlaylist:
					{
						// clear playlist
						this.clearPlaylist(eventName, target, eventData);
					}
					break;
					// Uses mMediaPlayerController_ from onConnected. The position is refreshed
					// only in PLAYING. toSeconds truncates, so 83500 ms becomes 83. MusicLibrary's
					// current metadata is returned even when no refresh happened. Exceptions are
					// only logged, so the page gets no failure event.
					case cuememediaplayer_internal_getPlayerState:
					{
						 try
				         {
							 if (mMediaPlayerController_ != null)
				        	 {
				        		 PlaybackStateCompat playbackState = mMediaPlayerController_.getPlaybackState();
				        		 if(playbackState != null)
				        		 {
				        			 boolean isPlaying = playbackState != null && playbackState.getState() == (PlaybackStateCompat.STATE_PLAYING);
							         if(isPlaying)
							         {
							        	 long position=playbackState.getPosition();
							        	 long seconds = TimeUnit.MILLISECONDS.toSeconds(position);
							        	 
							        	 this.mLogger_.debug("CuemeMediaPlayerManager : doProcessEvent()#getPlayerState : position=%d ",position);
							        	 
							        	 // set the play time
							        	 MusicLibrary.getInstance().updatePlayingPosition(seconds);
							        	 MusicLibrary.getInstance().updatePlayerState(MusicLibrary.PlayerState.PLAYING);
							         }
				        		 }				        		 
				         	}
							 raiseIMEvent(S_EventGetPlayerStateSuccess, target, MusicLibrary.getInstance().getCurrentMediaMetaData());
				         }
			             catch (Exception e)
				         {
			            	 this.mLogger_.error("MCuemeMediaPlayerManager: doProcessEvent()#getPlayerState : exception %s", e);
				         }
					}
					break;
					
					// Sets the source mode and saves the current position. When the player is
					// visible it also replays the same media id, so the new mode applies to the
					// current item. keepPaused is set to the opposite of wasPlaying, so a paused
					// item stays paused. When hidden, only the mode is stored.
					case cuememediaplayer_internal_videoMode:
					{
						JSONObject playerConfig=getDataJson(eventData);
						
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_videoMode : eventData"+eventData);
						String mode=playerConfig.optString("mode",null);
						
						// set the current mode
						MusicLibrary.getInstance().setSourceMode(mode);
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_videoMode : mode="+mode);
						
						// update current media position
						this.updateCurrentMediaPosition();
						
						boolean wasPlaying=isPlaying(); 
						boolean mediaPlayerVisible_=mCuemeWebview_.isCuemePlayerShown();
						// reload playing media if its visible, else ignore message
						if(mediaPlayerVisible_)
						{
							this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_videoMode : player is shown : mode="+mode);
							// reload playing media
							MediaMetadataCompat mediaMetadataCompat=this.mMediaBrowserHelper.getMediaController().getMetadata();
							if(mediaMetadataCompat != null && mediaMetadataCompat.getDescription() != null && mediaMetadataCompat.getDescription().getMediaId()!= null)
							{
								String mediaId=mediaMetadataCompat.getDescription().getMediaId();
								
								// keep the media paused if it was not playing
								MusicLibrary.getInstance().setKeepPausedState(mediaId, !wasPlaying);
								this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_videoMode : playing mediaId="+mediaId+" in '"+mode+"' mode.");
								
								mMediaPlayerController_.getTransportControls().playFromMediaId(mediaId, null);
								
							}
						}
						else
						{
							this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_videoMode : set mode, player is not shown, no media change");
						}
					}
					break;
					
					// The whole command JSON is passed to the downloader along with the parsed
					// Uri. The outcome comes back asynchronously through mDownloadEventListener_,
					// under event names chosen by the downloader.
					case cuememediaplayer_internal_downloadStart:
					{
						JSONObject playerConfig=getDataJson(eventData);
						String url=playerConfig.optString("url");
						
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_downloadStart : uri"+url);
						
						final Uri uri=Uri.parse(url);
						
						Application.runOnUiThread(new Runnable()
						{
							
							@Override
							public void run()
							{	
								mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_downloadStart : initiating download..."+String.valueOf(uri));
								//start the download
								mCuemeOfflineDownloader_.startDownload(uri, playerConfig);
								
								mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_downloadStart : initiating download....done");	
							}
						});
					}
					break;
					
					// A missing or blank url is only logged and the page gets no event. This path
					// calls the same removeDownload as downloadDelete below.
					case cuememediaplayer_internal_downloadCancel:
					{
						JSONObject playerConfig=getDataJson(eventData);
						String url=playerConfig.optString("url", null);
						
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_downloadCancel : uri"+url);
						
						if(url != null && !url.trim().equals(""))
						{
							final Uri uri=Uri.parse(url);
							
							Application.runOnUiThread(new Runnable()
							{
								
								@Override
								public void run()
								{	
									mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_downloadCancel : cancelling download..."+String.valueOf(uri));
									// cancel the download
									mCuemeOfflineDownloader_.removeDownload(uri, playerConfig);
									
									mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_downloadCancel : cancelling download..."+String.valueOf(uri));	
								}
							});
						}
						else
						{
							this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_downloadCancel : url is null.");
						}
					}
					break;
					
					case cuememediaplayer_internal_downloadRequirements:
					{	
						JSONObject playerConfig=getDataJson(eventData);
						// useMeteredNetwork defaults to true, which makes useWifiOnly false.
						// {"useMeteredNetwork":false} therefore restricts downloads to unmetered
						// networks through setDownloadRequirements(true).
						boolean useWifiOnly = !playerConfig.optBoolean("useMeteredNetwork", true);
						
						Application.runOnUiThread(new Runnable()
						{	
							@Override
							public void run()
							{
								mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_downloadRequirements : setting download...");
								mCuemeOfflineDownloader_.setDownloadRequirements(useWifiOnly);
								mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_downloadRequirements : setting download...done");
							}
						});
					}
					break;
					
					case cuememediaplayer_internal_pauseAllDownloads:
					{	
						Application.runOnUiThread(new Runnable()
						{		
							@Override
							public void run()
							{
								mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_pauseAllDownloads : pausing all downloads...");
								mCuemeOfflineDownloader_.pauseAll();
								mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_pauseAllDownloads : pausing all downloads...done");
							}
						});
					}
					break;
					
					case cuememediaplayer_internal_resumeAllDownloads:
					{	
						Application.runOnUiThread(new Runnable()
						{	
							@Override
							public void run()
							{
								mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_resumeAllDownloads : resume all downloads...");
								mCuemeOfflineDownloader_.resumeAll();
								mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_resumeAllDownloads : resume all downloads...done");
							}
						});
					}
					break;
						
					case cuememediaplayer_internal_downloadDelete:
					{
						JSONObject playerConfig=getDataJson(eventData);
						String url=playerConfig.optString("url", null);
						
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_downloadDelete : uri"+url);
						if(url != null && !url.trim().equals(""))
						{
							final Uri uri=Uri.parse(url);
							
							Application.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{	
									mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_downloadDelete : deleting download..."+String.valueOf(uri));
									mCuemeOfflineDownloader_.removeDownload(uri, playerConfig);
									mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_downloadDelete : deleting download...done : "+String.valueOf(uri));
								}
							});
						}
						else
						{
							this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_downloadDelete : url is null.");
						}
					}
					break;
					
					// With a non-blank url the single status object is raised as downloadStatus,
					// and it may be null. Without a url the event carries the array of all
					// downloads. Both lookups run on the UI thread.
					case cuememediaplayer_internal_getDownloadStatus:
					{
						JSONObject playerConfig=getDataJson(eventData);	
						String url=playerConfig.optString("url", null);
						
						if(url != null && url.trim().length() > 0)
						{
							final Uri uri=Uri.parse(url);
							
							this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_getDownloadStatus : uri"+url);
							Application.runOnUiThread(new Runnable()
							{	
								@Override
								public void run()
								{	
									// get the status json
									JSONObject info=mCuemeOfflineDownloader_.getDownloadStatus(uri);
									JSONArray array=new JSONArray();
									
									if(info != null)
									{
										array.put(info);
									}
									raiseIMEvent("downloadStatus", null, info);
									mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_getDownloadStatus : download status="+info);	
								}
							});
						}
						else
						{
							Application.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_getDownloadStatus : getting all download status...");
								
									// get the status json
									JSONArray array=mCuemeOfflineDownloader_.getAllDownloads();
									mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_getDownloadStatus : downloads="+array);
									
									raiseIMEvent("downloadStatus", null, array);
									mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_getDownloadStatus :  getting all download status...done");
								}
							});	
						}
					}
					break;
					
					// Cancels any pending orientation restore first, so a delayed request for
					// "both" orientations cannot fire after fullscreen is entered.
					case cuememediaplayer_internal_requestFullscreen:
					{
						JSONObject playerConfig=getDataJson(eventData);	
						Application.runOnUiThread(new Runnable()
						{	
							@Override
							public void run()
							{
								mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_requestFullscreen : requesting fullscreen...");
								cancelOrientationRestoreTask();
								mCuemeWebview_.requestCuemePlayerFullscreen();
								mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_requestFullscreen : requesting fullscreen...done");	
							}
						});
					}
					break;
					
					case cuememediaplayer_internal_exitFullscreen:
					{
						JSONObject playerConfig=getDataJson(eventData);	
						
						Application.runOnUiThread(new Runnable()
						{	
							@Override
							public void run()
							{
								mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_exitFullscreen : exit fullscreen...");
								mCuemeWebview_.exitCuemePlayerFullscreen();
								mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_exitFullscreen : exit fullscreen...done");	
							}
						});
					}
					break;
					
					// Only minimizes the player and raises nothing here. The exitMiniPlayerView
					// branch below raises exitedMiniPlayerView with "true" itself, right after
					// maximizing.
					case cuememediaplayer_internal_requestMiniPlayerView:
					{	
						JSONObject playerConfig=getDataJson(eventData);	
						Application.runOnUiThread(new Runnable()
						{	
							@Override
							public void run()
							{
								mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_requestMiniPlayerView : minimizing player...");
								mCuemeWebview_.minimizePlayer();
								mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_requestMiniPlayerView : minimizing player...done");	
							}
						});
					}
					break;
					
					case cuememediaplayer_internal_exitMiniPlayerView:
					{
						JSONObject playerConfig=getDataJson(eventData);	
						
						Application.runOnUiThread(new Runnable()
						{	
							@Override
							public void run()
							{
								mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_exitFullscreen : maximizing player...");
								mCuemeWebview_.maximizePlayer();
								raiseIMEvent(S_EventExitedMiniPlayerView, null, "true");
								mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_exitFullscreen : exmaximizing player...done");	
							}
						});
					}
					break;
					
					// Replaces the stored cookies only. Unlike setCookies with replayCurrentMedia,
					// it never reloads the current media, and it raises no event either way.
					case cuememediaplayer_internal_updateHeaders:
					{	
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_updateHeaders : setting cookies...");
						JSONObject playerConfig=getDataJson(eventData);
						
						final String cookies=playerConfig.optString("cookies", null);
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_updateHeaders : cookies present="+(cookies != null));
						if(cookies != null)
						{
							this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_updateHeaders : setting...");
							CuemeMediaHelper.getInstance().setCookies(cookies);
							this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_updateHeaders : setting...done");
						}
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_updateHeaders : setting cookies...done");
					}
					break;
					
					// A missing "preferredBitRate" sends -1. The value travels as the custom
					// action "setPreferredBitRate" with the Bundle key "bitRate", and the service
					// side interprets it.
					case cuememediaplayer_internal_preferredBitRate:
					{	
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_preferredBitRate : setting preferred bitRate...");
						JSONObject playerConfig=getDataJson(eventData);
						long bitRate=playerConfig.optLong(DataKeyMediaPlayerPreferredBitRate,-1);
						
						Bundle msg = new Bundle();
						msg.putLong("bitRate", bitRate);
						this.mMediaBrowserHelper.getTransportControls().sendCustomAction("setPreferredBitRate", msg);
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_preferredBitRate : setting preferred bitRate...");
					}
					break;
					
					case cuememediaplayer_internal_preferredResolution:
					{	
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_preferredResolution : setting preferred resolution...");
						JSONObject playerConfig=getDataJson(eventData);
						// A missing preferredResolution sends -1 by -1, as a missing bitRate sends -1.
						JSONObject resolution=playerConfig.optJSONObject(DataKeyMediaPlayerPreferredResolution);
						
						// When the object is present but a key is missing, optLong returns 0.
						// Example: {"preferredResolution":{"width":1280}} sends width 1280 and
						// height 0.
						long width=resolution != null ? resolution.optLong("width") : -1;
						long height=resolution != null ? resolution.optLong("height") : -1;
						
						Bundle msg = new Bundle();
						msg.putLong("width", width);
						msg.putLong("height", height);
						this.mMediaBrowserHelper.getTransportControls().sendCustomAction("setPreferredResolution", msg);
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_preferredResolution : setting preferred resolution...done");
					}
					break;
					
					// A missing key here means false. This differs from init, which keeps the
					// previous value, so {} turns shuffle off. The flag is mirrored into
					// MusicLibrary.
					case cuememediaplayer_internal_updateShuffle:
					{
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_updateShuffle : eventData"+eventData);
						
						JSONObject playerConfig=getDataJson(eventData);
						boolean enableShuffle=playerConfig.optBoolean(DataKeyEnabledShuffle,false);
						
						this.mPlayerConfigShufflePlayEnabled=enableShuffle;
						MusicLibrary.getInstance().setShufflePlayEnabled(this.mPlayerConfigShufflePlayEnabled);
						
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_updateShuffle : enableShuffle="+this.mPlayerConfigShufflePlayEnabled);
					}
					break;
					
					// Same rule as shuffle: a missing "autoPlayEnabled" disables autoplay.
					// MediaBrowserListener reads mPlayerConfigAutoPlayEnabled whenever a track
					// reaches SKIPPING_TO_NEXT.
					case cuememediaplayer_internal_updateAutoplay:
					{	
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_updateAutoplay : eventData"+eventData);
						
						JSONObject playerConfig=getDataJson(eventData);
						boolean enableAutoPlay=playerConfig.optBoolean(DataKeyEnabledAutoPlay,false);
						
						this.mPlayerConfigAutoPlayEnabled=enableAutoPlay;
						MusicLibrary.getInstance().setAutoPlayEnabled(this.mPlayerConfigAutoPlayEnabled);
						
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_updateAutoplay : enableAutoPlay="+this.mPlayerConfigAutoPlayEnabled);
					}
					break;
					
					// Cancels any countdown and saves the current position before switching. An id
					// that MusicLibrary does not know is ignored without any event. A missing "id"
					// becomes "" through optString.
					case cuememediaplayer_internal_playParticularMedia:
					{	
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_playParticularMedia : eventData"+eventData);
						
						// cancel any autoPlay timer
						this.cancelAutoPlayTaskTimer();
						
						// keep track of currdent media pos
						this.updateCurrentMediaPosition();
						
						JSONObject playerConfig=getDataJson(eventData);
						String mediaId=playerConfig.optString("id");
						
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_playParticularMedia : mediaId"+mediaId);
						
						MediaMetadataCompat mediaInfo=MusicLibrary.getInstance().getMediaMetadataCompat(mediaId);
						
						if(mediaInfo != null)
						{
							this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_playParticularMedia : mediaInfo="+mediaInfo);
							this.mMediaBrowserHelper.getTransportControls().playFromMediaId(mediaId, null);
						}
				
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_playParticularMedia : mPlayerConfigAutoPlayEnabled="+this.mPlayerConfigAutoPlayEnabled);
					}
					break;	
					case cuememediaplayer_internal_setUpNextTitle:
					{
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_setUpNextTitle : eventData"+eventData);
						
						JSONObject playerConfig=getDataJson(eventData);
						
						// As in initialize, a missing "upNextTitle" leaves the current countdown
						// prefix unchanged.
						String upnextTitle=playerConfig.optString("upNextTitle",null);
					
						this.mLogger_.debug("MCuemeMediaPlayerManager: doProcessEvent()#cuememediaplayer_internal_setUpNextTitle : upNextTitle"+upnextTitle);
						
						if(upnextTitle != null)
						{
							this.mPlayerUpNextTitle=upnextTitle;
						}
						
					}
					break;
					// Reached by NONE and by commands with no branch here, such as seekTo and
					// getPlaylist. Nothing is done and no reply is sent.
					default:
						break;
				}
			}
		}	
	}
		
	/**
	 * Replaces the whole playlist. It clears the service queue with a custom action, clears and
	 * rebuilds the library playlist from the data, sends populatePlaylist when the new order is
	 * non-empty, and then plays the first id in that order. Nothing happens without a helper. Any
	 * exception becomes playError with its message.
	 */
	private void doPlay(String eventName, String target, String eventData)
	{	
		this.mLogger_.debug("CuemeMediaPlayerManager : doPlay() :  begin");
		try
		{	
			this.cancelAutoPlayTaskTimer();
			
			Context context=Application.getDelegateContext();
			if(context == null)
			{
				context=Application.getContext();
			}
			
			MusicLibrary musicLibrary=MusicLibrary.getInstance();
			// Refreshes MusicLibrary's contexts before createPlaylist, in case the delegate
			// Activity changed since construction.
			musicLibrary.setContext(this.mAppContext_, context, mLogger_);
			
			// Parses with JSONUtils directly instead of getDataJson, so empty or invalid data
			// gives null and the command fails with "Invalid data empty/null".
			JSONObject data=JSONUtils.getJsonObject(eventData, this.mLogger_);
			if(data == null)
			{
				throw new Exception("Invalid data empty/null");
			}
			
			if(this.mMediaBrowserHelper != null)
			{	
				// pass the cookies to media helper
				String cookies=data.optString("cookies", null);
				if(cookies != null)
				{
					Bundle msg = new Bundle();
					msg.putString("cookies", cookies);
					
					this.mLogger_.debug("CuemeMediaPlayerManager : doPlay() :  setting cookies...");
					CuemeMediaHelper.getInstance().setCookies(cookies);
					this.mLogger_.debug("CuemeMediaPlayerManager : doPlay() :  setting cookies...done");
				}
				
				// pass the mode to media library
				String mode=data.optString("mode", null);
				if(mode != null && mode.trim().length() > 0)
				{
					this.mLogger_.debug("CuemeMediaPlayerManager : doPlay() :  setting mode="+mode+"...");
					MusicLibrary.getInstance().setSourceMode(mode);
					this.mLogger_.debug("CuemeMediaPlayerManager : doPlay() :  setting mode="+mode+"...done");
				}
				
				// clear the playlist
				this.mLogger_.debug("CuemeMediaPlayerManager : doPlay() :  clearing playlist...");
				// The service-side playlist is cleared before the library copy is cleared and
				// rebuilt. populatePlaylist is then sent only when the library produced at least
				// one id.
				this.mMediaBrowserHelper.getTransportControls().sendCustomAction("clearPlaylist", null);
				this.mLogger_.debug("CuemeMediaPlayerManager : doPlay() :  clearing playlist...done");
				
				// clear the playlist on library
				MusicLibrary.getInstance().clearPlaylist();
				
				// create the new playlist
				MusicLibrary.getInstance().createPlaylist(data);
				
				// populate the playlist
				List<String> playlistOrder=musicLibrary.getPlaylistOrder();
				
				if(playlistOrder != null && !playlistOrder.isEmpty())
				{
					this.mLogger_.debug("CuemeMediaPlayerManager : doPlay() :  populating playlist...");
					this.mMediaBrowserHelper.getTransportControls().sendCustomAction("populatePlaylist", null);
					this.mLogger_.debug("CuemeMediaPlayerManager : doPlay() :  populating playlist...done");
				}
					
				// start playing the first item of the playlist order
				String mediaId = playlistOrder.get(0);
				this.mLogger_.error("CuemeMediaPlayerManager: doPlay()  :  starting playing...");
				this.mMediaBrowserHelper.getTransportControls().playFromMediaId(mediaId, null);
				this.mLogger_.error("CuemeMediaPlayerManager: doPlay()  :  starting playing...done");
			}
		}
		catch (Exception e)
		{
			this.mLogger_.error("CuemeMediaPlayerManager: doPlay()  :  setup error : %s",e);
			this.mLogger_.error(e);
			raiseIMEvent(S_EventPlayError, target, e.getMessage());
		}
		this.mLogger_.debug("CuemeMediaPlayerManager : doPlay() :  end");
	}
	
	/**
	 * eventName can be null here, because the sleep timer and the track-count pause call it that
	 * way. Any exception, including one from a missing helper, is turned into pauseFail with its
	 * message. An auto pause sends no success event.
	 */
	private void doPause(String eventName, String target, boolean isAutoPause)
	{
		this.mLogger_.debug("CuemeMediaPlayerManager : doPause() : begin");
		try
		{	
			this.mMediaBrowserHelper.getTransportControls().pause();
			
			JSONObject eventData=new JSONObject();
			eventData.putOpt("isAutoPause", isAutoPause);
			
			if(!isAutoPause)
			{
				raiseIMEvent(S_EventPauseSuccess, target, "success");
			}
		}
		catch (Exception e)
		{
			this.mLogger_.error("MCuemeMediaPlayerManager: doPause() : exception : %s", e);
			this.mLogger_.error(e);
			raiseIMEvent(S_EventPauseFail, target, e.getMessage());
		}
		this.mLogger_.debug("CuemeMediaPlayerManager : doPause() : end");
	}

	/**
	 * Both playResumed and resumeSuccess are raised as soon as play is requested, before the
	 * controller reports PLAYING. The PLAYING state then also produces a playing event.
	 */
	private void doResume(String eventName, String target)
	{
		this.mLogger_.debug("CuemeMediaPlayerManager : doResume() : begin");
		try
		{	
			this.mMediaBrowserHelper.getTransportControls().play();
			raiseIMEvent(S_EventPlayResumed, target, "success");
			raiseIMEvent(S_EventResumeSuccess, target, "success");
		}
		catch (Exception e)
		{
			this.mLogger_.error("MCuemeMediaPlayerManager: doResume() : exception : %s", e);
			this.mLogger_.error(e);
			raiseIMEvent(S_EventResumeFail, target, e.getMessage());
		}
		this.mLogger_.debug("CuemeMediaPlayerManager : doResume() : end");
	}
	
	/**
	 * The position of the item being left is saved first. skipToNextSuccess means the request was
	 * sent; the new track is announced later by onMetadataChanged as playStarted.
	 */
	private void doSkipToNext(String eventName, String target)
	{
		this.mLogger_.debug("CuemeMediaPlayerManager : doSkipToNext() : begin");
		try
		{
			this.updateCurrentMediaPosition();
			this.mMediaBrowserHelper.getTransportControls().skipToNext();
         
			raiseIMEvent(S_EventSkipToNextSuccess, target, "success");
		}
		catch (Exception e)
		{
			this.mLogger_.error("MCuemeMediaPlayerManager: doSkipToNext() : exception : %s", e);
			this.mLogger_.error(e);
			raiseIMEvent(S_EventSkipToNextFail, target, e.getMessage());
		}
		this.mLogger_.debug("CuemeMediaPlayerManager : doSkipToNext() : end");
	}

	/**
	 * Same pattern as skip to next: save the position, send the request, and report success at
	 * once.
	 */
	private void doSkipToPrevious(String eventName, String target)
	{
		this.mLogger_.debug("CuemeMediaPlayerManager : doSkipToPrevious() : begin");
		try
		{
			this.updateCurrentMediaPosition();
			this.mMediaBrowserHelper.getTransportControls().skipToPrevious();
			raiseIMEvent(S_EventSkipToPreviousSuccess, target, "success");
		}
		catch (Exception e)
		{
			this.mLogger_.error("MCuemeMediaPlayerManager: doSkipToPrevious() : exception : %s", e);
			this.mLogger_.error(e);
			raiseIMEvent(S_EventSkipToPreviousFail, target, e.getMessage());
		}
		this.mLogger_.debug("CuemeMediaPlayerManager : doSkipToPrevious() : end");
	}

	/**
	 * Requests stop and reports stopSuccess at once. The STOPPED state callback later raises
	 * playComplete as well.
	 */
	private void doStop(String eventName, String target)
	{
		this.mLogger_.debug("CuemeMediaPlayerManager : doStop() : begin");
		try
		{
			this.mMediaBrowserHelper.getTransportControls().stop();
			raiseIMEvent(S_EventStopSuccess, target, "success");
		}
		catch (Exception e)
		{
			this.mLogger_.error("MCuemeMediaPlayerManager: doStop() : exception : %s", e);
			this.mLogger_.error(e);
			raiseIMEvent(S_EventStopFail, target, e.getMessage());
		}
		this.mLogger_.debug("CuemeMediaPlayerManager : doStop() : end");
	}
	
	/**
	 * Returns true only when the current media id is known to MusicLibrary and the replay request
	 * was sent. It saves the position, flags the item for reload and, when keepPaused is true,
	 * marks it to stay paused. With false, an earlier keep-paused flag is left as it was. Errors
	 * and Throwables are logged and give false.
	 */
	public boolean doReload(boolean keepPaused)
	{
		this.mLogger_.debug("CuemeMediaPlayerManager : doReload() : begin");
		try
		{
			if(this.mMediaBrowserHelper != null && this.mMediaBrowserHelper.getMediaController() != null)
			{	
				// keep track of currdent media pos
				this.updateCurrentMediaPosition();
				
				// reload playing media
				final MediaMetadataCompat mediaMetadataCompat=this.mMediaBrowserHelper.getMediaController().getMetadata();
				if(mediaMetadataCompat != null && mediaMetadataCompat.getDescription() != null && mediaMetadataCompat.getDescription().getMediaId()!= null)
				{
					String mediaId=mediaMetadataCompat.getDescription().getMediaId();
					
					this.mLogger_.debug("CuemeMediaPlayerManager : doReload() :  mediaId="+mediaId);
					final MediaMetadataCompat mediaInfo=MusicLibrary.getInstance().getMediaMetadataCompat(mediaId);
					
					if(mediaInfo != null)
					{
						this.mLogger_.debug("MCuemeMediaPlayerManager: doReload() : mediaInfo="+mediaInfo);
						// mark the media for reload
						MusicLibrary.getInstance().setReload(mediaId, true);
						
						// keep track of keep paused if it comes here
						if(keepPaused)
						{
							this.mLogger_.debug("MCuemeMediaPlayerManager: doReload() : keepPaused="+keepPaused);
							// keep the media paused after reload
							MusicLibrary.getInstance().setKeepPausedState(mediaId, keepPaused);
						}
						
						this.mLogger_.debug("CuemeMediaPlayerManager : doReload() : reloading media...");
						this.mMediaBrowserHelper.getTransportControls().playFromMediaId(mediaId, null);
						this.mLogger_.debug("CuemeMediaPlayerManager : doReload() : reloading media...done");
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
			this.mLogger_.error("CuemeMediaPlayerManager : doReload() : reloading media...exception %s",e);
		}
		catch (Error e)
		{
			this.mLogger_.error("CuemeMediaPlayerManager : doReload() : reloading media...error %s",e);
		}
		this.mLogger_.debug("CuemeMediaPlayerManager : doReload() : end");	
		return false;
	}
	
	/**
	 * Each object in "media" is added to MusicLibrary, which returns its id, and then that item's
	 * description is queued on the controller. Entries that are not objects are skipped. If one
	 * item throws, the items before it stay added and addToPlaylistError is raised. Example:
	 * {"media":[{...},{...}]} gives two queue items and one success event.
	 */
	private void addToPlaylist(String eventName, String target, String eventData)
	{
		this.mLogger_.debug("CuemeMediaPlayerManager : addToPlaylist() : begin");
		try
		{
			JSONObject data=JSONUtils.getJsonObject(eventData, this.mLogger_);
			if(data == null)
			{
				throw new Exception("Invalid data empty/null");
			}
			
			if(this.mMediaBrowserHelper == null)
			{
				throw new Exception("Media player is not running. No playlist to add to.");
			}
			
			if(this.mMediaBrowserHelper != null)
			{	
				// add a playlistitem
				JSONArray playList=data.optJSONArray("media");
				if(playList != null && playList.length() > 0)
				{
					for(int i=0;i<playList.length();i++)
					{
						JSONObject jsonData = playList.optJSONObject(i);
						if(jsonData != null)
						{
							
							final String mediaId=MusicLibrary.getInstance().addToPlaylist(jsonData);
							// now add it to player
							MediaMetadataCompat mediaMetadataCompat=MusicLibrary.getInstance().getMediaMetadataCompat(mediaId);
							this.mMediaBrowserHelper.getMediaController().addQueueItem(mediaMetadataCompat.getDescription());
						}
					}
					raiseIMEvent(S_EventAddToPlaylistSuccess, target, "success");
				}
				else
				{
					throw new Exception("Invalid playlist media data empty/null");
				}
			}
		}
		catch (Exception e)
		{	
			this.mLogger_.error("MCuemeMediaPlayerManager: addToPlaylist() : exception : %s", e);
			this.mLogger_.error(e);
			raiseIMEvent(S_EventAddToPlaylistFail, target, e.getMessage());
		}
		this.mLogger_.error("CuemeMediaPlayerManager : addToPlaylist() : end");
	}
	
	/**
	 * Items are removed by "id". Ids that MusicLibrary does not hold return null and are skipped
	 * silently, so removeFromPlaylistSuccess can be raised even when nothing was removed. An empty
	 * or missing "media" array is reported as a failure.
	 */
	private void removeFromPlaylist(String eventName, String target, String eventData)
	{
		this.mLogger_.debug("CuemeMediaPlayerManager : addToPlaylist() : begin");
		try
		{
			JSONObject data=JSONUtils.getJsonObject(eventData, this.mLogger_);
			if(data == null)
			{
				throw new Exception("Invalid data empty/null");
			}
			
			if(this.mMediaBrowserHelper == null)
			{
				throw new Exception("Media player is not running. No playlist to add to.");
			}
			
			// remove the playlist items
			JSONArray playList=data.optJSONArray("media");
			if(playList != null && playList.length() > 0)
			{
				for(int i=0;i<playList.length();i++)
				{
					JSONObject jsonData = playList.optJSONObject(i);
					if(jsonData != null)
					{
						String mediaId = jsonData.optString("id");
						MediaMetadataCompat mediaMetadataCompat=MusicLibrary.getInstance().removeFromPlaylist(mediaId);
						if(mediaMetadataCompat != null)
						{
							this.mMediaBrowserHelper.removeMediaItem(mediaMetadataCompat);
						}
					}
				}
				
				raiseIMEvent(S_EventRemoveFromPlaylistSuccess, target, "success");
			}
			else
			{
				throw new Exception("No media items to remove from current playlist");
			}	
		}
		catch (Exception e)
		{
			this.mLogger_.error("MCuemeMediaPlayerManager: addToPlaylist() : exception : %s", e);
			this.mLogger_.error(e);
			raiseIMEvent(S_EventRemoveFromPlaylistFail, target, e.getMessage());
		}
		this.mLogger_.debug("CuemeMediaPlayerManager : addToPlaylist() : end");
	}
	
	/**
	 * Removes each item of the library's playlist order from the service, then clears the library.
	 * An already-empty playlist still reports clearPlaylistSuccess, and only a missing helper
	 * fails.
	 */
	private void clearPlaylist(String eventName, String target, String eventData)
	{
		this.mLogger_.error("CuemeMediaPlayerManager : clearPlaylist() : begin");
		try
		{
			if(this.mMediaBrowserHelper == null)
			{
				throw new Exception("Media player is not running. No playlist to clear.");
			}
			
			//get current playlist and remove it from playerController
			List<String> queueOrder=MusicLibrary.getInstance().getPlaylistOrder();
			if(queueOrder != null && !queueOrder.isEmpty())
			{
				for(String mediaId:queueOrder)
				{
					// now remove it from player
					MediaMetadataCompat mediaMetadataCompat=MusicLibrary.getInstance().getMediaMetadataCompat(mediaId);
					if(mediaMetadataCompat != null)
					{	
						this.mMediaBrowserHelper.removeMediaItem(mediaMetadataCompat);
					}
				}
			}
			// clear the playlist on library
			MusicLibrary.getInstance().clearPlaylist();
			raiseIMEvent(S_EventClearPlaylistSuccess, target, "success");
		}
		catch (Exception e)
		{
			this.mLogger_.error("MCuemeMediaPlayerManager: clearPlaylist() : exception : %s", e);
			this.mLogger_.error(e);
			raiseIMEvent(S_EventClearPlaylistFail, target, e.getMessage());
		}
		this.mLogger_.error("CuemeMediaPlayerManager : clearPlaylist() : end");
	}
	
	/**
	 * Passes the cover URL to the service as the custom action "setDefaultAlbumCoverImage" with
	 * the Bundle key "url". It needs a connected helper.
	 */
	private void setDefaultPlayerAlbumCover(final String albumCover)
	{
		this.mLogger_.error("CuemeMediaPlayerManager : setDefaultPlayerAlbumCover() : begin : albumCover="+albumCover);
		Bundle msg = new Bundle();
		msg.putString("url", albumCover);
		this.mMediaBrowserHelper.getTransportControls().sendCustomAction("setDefaultAlbumCoverImage", msg);
		this.mLogger_.error("CuemeMediaPlayerManager : setDefaultPlayerAlbumCover() : end");
	}
	
	
	/**
	 * Forwards downloader events unchanged, with no target. The JSON data from the downloader
	 * becomes the event payload.
	 */
	private CuemeMediaDownloader.DownloadListener mDownloadEventListener_=new CuemeMediaDownloader.DownloadListener()
	{
		@Override
		public void onDownloadEvents(String eventName, JSONObject data)
		{
			mLogger_.debug("CuemeMediaPlayerManager : onDownloadEvents() : eventName="+eventName+" data="+data);
			raiseIMEvent(eventName, null, data);
		}
	};
		
	/**
	 * Binds MusicService through the base helper. onConnected keeps the controller in
	 * mMediaPlayerController_ for the getPlayerState and videoMode commands.
	 */
	private class MediaBrowserConnection extends MediaBrowserHelper
	{
		private MediaBrowserConnection(IApplicationContext applicationContext, Context context, MusicLibrary musicLibrary, Logger logger)
		{
			super(applicationContext, context, MusicService.class, musicLibrary, logger);
		}

		@Override
		protected void onConnected(@NonNull MediaControllerCompat mediaController)
		{
			mLogger_.debug("CuemeMediaPlayerManager : onConnected() : mediaController=%s", mediaController);
			mMediaPlayerController_ = mediaController;
		}

		@Override
		protected void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children)
		{
			// The base class runs first. Then each loaded child is added to the controller queue
			// in the order the browser returned them.
			super.onChildrenLoaded(parentId, children);
			mLogger_.debug("CuemeMediaPlayerManager : onChildrenLoaded() : begin  ParentId=%s",parentId);
	
			final MediaControllerCompat mediaController = getMediaController();
			
			// queue up all media items
			for (MediaBrowserCompat.MediaItem mediaItem : children)
			{
				mediaController.addQueueItem(mediaItem.getDescription());
			}
		
			// prepare now so pressing play just works
			mediaController.getTransportControls().prepare();
			mLogger_.debug("CuemeMediaPlayerManager : onChildrenLoaded() : end");	
		}
	}
	
	/**
	 * Controller callback that drives the playing, paused, complete, error and autoplay behaviour.
	 * It runs off the UI thread, which is why the view work inside it is posted.
	 */
	private class MediaBrowserListener extends  MediaControllerCompat.Callback
	{
		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state)
		{
			// A null state is logged as -1 and otherwise ignored.
			int stateValue = state != null?state.getState():-1;
			mLogger_.debug("CuemeMediaPlayerManager : MediaBrowserListener#onPlaybackStateChanged() : begin : state=%d",stateValue);
			
			if(state != null)
			{
				boolean isPlaying = state != null && state.getState() == (PlaybackStateCompat.STATE_PLAYING);
				// On each state change the position is stored in whole seconds, truncated: 83500
				// ms becomes 83.
				long position=state.getPosition();
	        	long seconds = TimeUnit.MILLISECONDS.toSeconds(position);
	        	
	        	// set the play time
	        	MusicLibrary.getInstance().updatePlayingPosition(seconds);
	        	
				// skipping to the next item marks the end of the current track
				if(state.getState() == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT)
				{
					mLogger_.debug("CuemeMediaPlayerManager : MediaBrowserListener#onPlaybackStateChanged() : ");
					// Examples: the last track with autoplay on gives playComplete followed by
					// playlistComplete. A middle track with autoplay off gives playComplete only.
					// A middle track with autoplay on starts the countdown in
					// runAutoPlayNextTrackTask instead.
					boolean isPlaylistEnd = MusicLibrary.getInstance().isPlaylistEnd();
					
					if(isPlaylistEnd || !mPlayerConfigAutoPlayEnabled)
					{	
						// this is playlist end or we dont have auto play enabled, so complete
						mLogger_.debug("CuemeMediaPlayerManager : MediaBrowserListener#onPlaybackStateChanged() : play completed.");
						mPlayingStatusUpdater_.stop();

						// update status
						MusicLibrary.getInstance().updatePlayerState(MusicLibrary.PlayerState.STOPPED);

						// raise event
						// event data
						JSONObject metaData=MusicLibrary.getInstance().getCurrentMediaMetaData();
						boolean canPlayNext = MusicLibrary.getInstance().canPlayNext();
						boolean canPlayPrevious = MusicLibrary.getInstance().canPlayPrevious();
						// show or hide player controls
						showPlayerControls(canPlayNext, canPlayPrevious);
						
						try
						{
							// putOpt declares JSONException. A null metaData also ends up in this
							// empty catch, and the event is then raised with null data.
							metaData.putOpt("isNextEnabled", canPlayNext);
						}
						catch (Exception e)
						{}
						
						raiseIMEvent(S_EventPlayComplete, null, metaData);
						if(isPlaylistEnd)
						{
							raiseIMEvent(S_EventPlaylistComplete, null, metaData);
						}
						
						// Leaving fullscreen first requests portrait, as the exit button does. It
						// is posted through Application.getContext().runOnUiThread because this
						// callback is not on the UI thread.
						if(mCuemeWebview_ != null && mCuemeWebview_.isCuemeMediaPlayerInFullscreen())
						{
							Application.getContext().runOnUiThread(new Runnable()
							{	
								@Override
								public void run()
								{
									try
									{
										mLogger_.debug("MCuemeMediaPlayerManager: MediaBrowserListener#onPlaybackStateChanged() : play stopped, exiting fullscreen...");
										mCuemeWebview_.requestLandscapeOrientation("portrait");
										mCuemeWebview_.exitCuemePlayerFullscreen();
										mLogger_.debug("MCuemeMediaPlayerManager: MediaBrowserListener#onPlaybackStateChanged() : play stopped, exiting fullscreen...done");
									}
									catch(Exception e)
									{
										mLogger_.error("MCuemeMediaPlayerManager: MediaBrowserListener#onPlaybackStateChanged() : play stopped, exiting fullscreen...exception %s",e);
									}
								}
							});
						}
					}
					else
					{
						// the playlist has remaining tracks. start the next track by using autoplay
						runAutoPlayNextTrackTask();
					}
				}
				else
				{
					// Any state other than SKIPPING_TO_NEXT, buffering included, stops a running
					// autoplay countdown and hides its message if it is shown.
					cancelAutoPlayTaskTimer();
							
					// PLAYING keeps the screen on, refreshes the next and previous buttons and
					// starts or resumes the periodic status reports. It then raises a playing
					// event with the current metadata.
					if(state.getState() == PlaybackStateCompat.STATE_PLAYING)
					{
						mLogger_.debug("CuemeMediaPlayerManager : MediaBrowserListener#onPlaybackStateChanged() : PLAYING.");
						// keep the screen on
						mCuemeWebview_.setKeepScreenOnForPlayer(true);
						
						// update status
						MusicLibrary.getInstance().updatePlayerState(MusicLibrary.PlayerState.PLAYING);
						// set the player controller's states
						boolean canPlayNext = MusicLibrary.getInstance().canPlayNext();
						boolean canPlayPrevious = MusicLibrary.getInstance().canPlayPrevious();
						// show or hide player controls
						showPlayerControls(canPlayNext, canPlayPrevious);
						
						// raise event
						// event data
						JSONObject metaData=MusicLibrary.getInstance().getCurrentMediaMetaData();
						mPlayingStatusUpdater_.start();
						raiseIMEvent(S_EventPlaying, null, metaData);
					}
					else if(state.getState() == PlaybackStateCompat.STATE_BUFFERING)
					{	
						mLogger_.debug("CuemeMediaPlayerManager : MediaBrowserListener#onPlaybackStateChanged() : BUFFERING.");
						MusicLibrary.getInstance().updatePlayerState(MusicLibrary.PlayerState.BUFFERING);
					}
					else if(state.getState() == PlaybackStateCompat.STATE_PAUSED)
					{
						mLogger_.debug("CuemeMediaPlayerManager : MediaBrowserListener#onPlaybackStateChanged() : play paused.");
						
						// stop the counter
						mPlayingStatusUpdater_.pause();
						
						// update status
						MusicLibrary.getInstance().updatePlayerState(MusicLibrary.PlayerState.PAUSED);
						
						// raise event
						// event data
						JSONObject metaData=MusicLibrary.getInstance().getCurrentMediaMetaData();
						// Tells the page whether this pause came from the pause-after-tracks
						// limit. onMetadataChanged checks the same flag to start that pause.
						boolean isAutoPaused=MusicLibrary.getInstance().pauseAfterTracksCountReached();
						mLogger_.debug("CuemeMediaPlayerManager : MediaBrowserListener#onPlaybackStateChanged() : play paused. autoPause="+isAutoPaused);
						try
						{
							metaData.putOpt("isAutoPaused", isAutoPaused);
						}
						catch (Exception e)
						{}
						// disable screen on
						mCuemeWebview_.setKeepScreenOnForPlayer(false);
						raiseIMEvent(S_EventPlayPaused, null, metaData);
					}
					else if(state.getState() == PlaybackStateCompat.STATE_STOPPED)
					{
						mLogger_.debug("CuemeMediaPlayerManager : MediaBrowserListener#onPlaybackStateChanged() : play stopped.");
						mPlayingStatusUpdater_.stop();
						
						// update status
						MusicLibrary.getInstance().updatePlayerState(MusicLibrary.PlayerState.STOPPED);
						
						// raise event
						// event data
						JSONObject metaData=MusicLibrary.getInstance().getCurrentMediaMetaData();
						try
						{
							metaData.putOpt("isNextEnabled", MusicLibrary.getInstance().canPlayNext());
						}
						catch (Exception e)
						{}
						// disable screen on
						mCuemeWebview_.setKeepScreenOnForPlayer(false);
						raiseIMEvent(S_EventPlayComplete, null, metaData);
					}
					else if(state.getState() == PlaybackStateCompat.STATE_ERROR)
					{	
						mLogger_.debug("CuemeMediaPlayerManager : MediaBrowserListener#onPlaybackStateChanged() : play error.");
						mPlayingStatusUpdater_.stop();
						
						// disable screen on
						mCuemeWebview_.setKeepScreenOnForPlayer(false);
						
						// extract error
						int errorCode=state.getErrorCode();
						String errorMessage = (state.getErrorMessage() != null)?state.getErrorMessage().toString():"";
						
						// update status
						MusicLibrary.getInstance().updatePlayerState(MusicLibrary.PlayerState.STOPPED);
						
						// event data
						JSONObject metaData=MusicLibrary.getInstance().getCurrentMediaMetaData();
						
						
						// event error data
						JSONObject errorJson=CuemeMediaPlayerError.PLAYER_ERROR.toJson("Media Play error",""+errorCode, errorMessage);
						try
						{
							errorJson.putOpt("media", metaData);
						}
						catch (Exception e)
						{}
						
						raiseIMEvent(S_EventPlayError, null, errorJson);
					}
				}	
			}
		}
			
		/**
		 * Runs when the session moves to a new item. It cancels any countdown, resets
		 * MusicLibrary's current item, play time, position, seek and keep-paused state, refreshes
		 * the next and previous buttons, starts status reports and raises playStarted. A null
		 * metadata does nothing.
		 */
		public void onMetadataChanged(MediaMetadataCompat metadata)
		{	
			mLogger_.debug("CuemeMediaPlayerManager : MediaBrowserListener#onMetadataChanged() : begin : mediaMetadata = %s",metadata);
			
	    	if(metadata != null)
	    	{	
	        	cancelAutoPlayTaskTimer();
	        	
				try
				{
					// These literal keys equal MediaMetadataCompat's METADATA_KEY_* constants.
					// getString returns null for an absent key.
					String mediaId=metadata.getString("android.media.metadata.MEDIA_ID");
					String title=metadata.getString("android.media.metadata.TITLE");
					String album=metadata.getString("android.media.metadata.ALBUM");
					String artist=metadata.getString("android.media.metadata.ARTIST");
					String genre=metadata.getString("android.media.metadata.GENRE");
					long duration=metadata.getLong("android.media.metadata.DURATION");
					
					// keep track of current playing track
					MusicLibrary.getInstance().updateCurrentPlayingMedia(mediaId);
					
					// start the playingTime
					MusicLibrary.getInstance().startPlayTime(mediaId);
					
					// reset the position
					MusicLibrary.getInstance().updatePlayingPosition(0);
					
					// set the status
					MusicLibrary.getInstance().updatePlayerState(MusicLibrary.PlayerState.PLAYING);
					
					// get the json
					JSONObject metaData= MusicLibrary.getInstance().getCurrentMediaMetaData();
					
					mLogger_.debug("CuemeMediaPlayerManager : MediaBrowserListener#onMetadataChanged() : metadata : %s", metaData);
					
					// keep screen on
					mCuemeWebview_.setKeepScreenOnForPlayer(true);
					
					// Reset seekTo
					MusicLibrary.getInstance().resetSeekTo();
					
					// Reset the keep paused
					MusicLibrary.getInstance().resetKeepPausedState();
					
					// set the player controller's states
					boolean canPlayNext = MusicLibrary.getInstance().canPlayNext();
					boolean canPlayPrevious = MusicLibrary.getInstance().canPlayPrevious();
					
					// show or hide player controls
					showPlayerControls(canPlayNext, canPlayPrevious);
					
					// start the timer
					mPlayingStatusUpdater_.start();
					raiseIMEvent(S_EventPlayStarted, null, metaData);	
				}
				catch (Exception e)
				{
					mLogger_.error("MCuemeMediaPlayerManager: MediaBrowserListener#onMetadataChanged() : exception : %s", e);
				}
				
				// check if we need to stop player after playing x tracks
				if(MusicLibrary.getInstance().pauseAfterTracksCountReached())
				{
					// pause playing it
					new Thread(new Runnable()
					{
						// The track-count pause runs on a new thread through doPause(null, null,
						// true), so it raises no pauseSuccess event. The PAUSED state then reports
						// isAutoPaused.
						@Override
		                public void run()
						{
		                    try
		                    {
		                    	mLogger_.debug("CuemeMediaPlayerManager : MediaBrowserListener()#onMetadataChanged() : pauseAfterTracksCount reached. pausing palyer...");
		                    	doPause(null, null, true);
		                    	mLogger_.debug("CuemeMediaPlayerManager : MediaBrowserListener()#onMetadataChanged() : pauseAfterTracksCount reached. pausing palyer...done");
		                    }
		                    catch(Exception e)
		                    {
		                    	mLogger_.error("MCuemeMediaPlayerManager: MediaBrowserListener()#onMetadataChanged() : pauseAfterTracksCount reached. pausing palyer...exception %s", e);
		                    }
		                }
		            }).start();
				}
				
				mLogger_.debug("CuemeMediaPlayerManager : MediaBrowserListener#onMetadataChanged() : end");
			}
		}

		/**
		 * This override and onQueueChanged below only call the base class and add no behaviour.
		 */
		@Override
		public void onSessionDestroyed()
		{
			super.onSessionDestroyed();
		}

		@Override
		public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue)
		{
			super.onQueueChanged(queue);
		}
	}
	
	/**
	 * State of the autoplay countdown. The timer field is non-null while a countdown is running.
	 */
	TimerTask autoPlayNextTrackTask_ = null;
	Timer autoPlayNextTrackTimer_ = null;
	
	/**
	 * Also hides the "Up next" message, but only when the flag says it is shown. That flag is set
	 * inside the UI runnable of updateAutoPlayMessage.
	 */
	public void cancelAutoPlayTaskTimer()
	{
		if(this.autoPlayNextTrackTimer_!=null)
		{
			this.autoPlayNextTrackTimer_.cancel();
			this.autoPlayNextTrackTimer_=null;
			
			if(this.isAutoPlayMessageShown_)
			{
				this.updateAutoPlayMessage(false, 0);
			}
		}
	}
	
	/**
	 * Length of the countdown in ticks. runAutoPlayNextTrackTask starts the counter one above
	 * this.
	 */
	int MAX_AUT_PLAY_COUNT=3;
	int autoPlayCounter=0;
	boolean isAutoPlayMessageShown_=false;
	/**
	 * Counter starts at 4. The task runs at 0, 1000, 2000 and 3000 ms showing "Up next in 4", "3",
	 * "2" and "1". At 4000 ms the counter is 0, so it hides the message, skips to the next track
	 * and cancels the timer. Any other playback state before then cancels the countdown through
	 * the listener.
	 */
	public void runAutoPlayNextTrackTask()
	{
		cancelAutoPlayTaskTimer();
		this.autoPlayCounter=MAX_AUT_PLAY_COUNT+1;
		this.autoPlayNextTrackTask_ = new TimerTask()
		{
			@Override
			public void run()
			{
				mLogger_.debug("CuemeMediaPlayerManagr : autoPlayNextTrackTask() : restoring orientation...");
				if(autoPlayCounter<=0)
				{
					//hide the message and play next track
					mLogger_.debug("CuemeMediaPlayerManagr : autoPlayNextTrackTask() : hiding autoPlay msg...");
					updateAutoPlayMessage(false,0);
					mLogger_.debug("CuemeMediaPlayerManagr : autoPlayNextTrackTask() : hiding autoPlay msg...done");
					
					//play the next track
					mLogger_.debug("CuemeMediaPlayerManager : autoPlayNextTrackTask() : playing next media file...");
					// Runs on the Timer thread and goes straight to the transport controls, not
					// through the event queue, so no skipToNextSuccess event is raised for an
					// automatic skip.
					mMediaBrowserHelper.getTransportControls().skipToNext();
					mLogger_.debug("CuemeMediaPlayerManager : autoPlayNextTrackTask() : playing next media file...done");
					
					//cancel the timer
					autoPlayNextTrackTimer_.cancel();
					autoPlayNextTrackTimer_=null;
				}
				else
				{
					// show the message 
					mLogger_.debug("CuemeMediaPlayerManagr : autoPlayNextTrackTask() : show autoPlay msg...");
					updateAutoPlayMessage(true, autoPlayCounter);
					mLogger_.debug("CuemeMediaPlayerManagr : autoPlayNextTrackTask() : show autoPlay msg...done");
				}
				// Also runs after the final tick, leaving the counter at -1. The next countdown
				// resets it.
				autoPlayCounter--;
			}
		};
		
		this.autoPlayNextTrackTimer_=new Timer();
		this.autoPlayNextTrackTimer_.scheduleAtFixedRate(autoPlayNextTrackTask_, 0, 1000);
	}
	
	/**
	 * Posted to the UI thread because Timer threads call it. Showing sets the text to the title
	 * followed by the seconds. Hiding clears the text and uses INVISIBLE, which keeps the view's
	 * layout space. Nothing happens if the view is not in the layout.
	 */
	private void updateAutoPlayMessage(final boolean show, final int secs)
	{
		Application.runOnUiThread(new Runnable()
		{	
			@Override
			public void run()
			{
				Activity context=Application.getDelegateContext();
				if(context == null)
				{
					context=Application.getContext();
				}
				TextView autoPlayMessage=(TextView)context.findViewById(R.id.cueme_exo_player_auto_play_msg);
				if(autoPlayMessage != null)
				{
					if(show)
					{	
						isAutoPlayMessageShown_=true;
						String message=mPlayerUpNextTitle+secs;
						autoPlayMessage.setText(message);
						autoPlayMessage.setVisibility(View.VISIBLE);
					}
					else
					{
						isAutoPlayMessageShown_=false;
						autoPlayMessage.setText("");
						autoPlayMessage.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}
	
	/**
	 * Owns at most one Timer. start resumes reporting and creates the timer only if none exists.
	 * pause keeps the timer running but suppresses reports. stop cancels it, so the next start
	 * builds a new one. Reports go out 1000 ms after creation and then every 5000 ms.
	 */
	class PlayingStatusUpdater
	{
		// report interval in ms
		private final int INTERVAL=5 * 1000;
		private TimerTask __task=null;
		private Timer __timer=null;
		
		/**
		 * Checked on each tick. false mutes the reports without stopping the Timer, which lets a
		 * resume continue on the same schedule.
		 */
		private boolean __report=true;
		
		PlayingStatusUpdater()
		{}
		
		private void cancel()
		{
			if(this.__timer != null)
			{
				this.__timer.cancel();
				this.__timer=null;
			}
		}
		
		public void stop()
		{
			this.cancel();
		}
		
		public void pause()
		{
			this.__report=false;
		}
		
		public void start()
		{
			this.__report=true;
			if(this.__timer == null)
			{
				this.__task=new TimerTask()
				{
					@Override
					public void run()
					{
						try
						{
							// A tick reports only while reporting is on, isPlaying() holds, and
							// MusicLibrary's status reads "playing" regardless of case. The
							// position is refreshed in whole seconds and "playTime" is added
							// before raising the event.
							if(!__report)
								return;
							
							// update playing position
							if(isPlaying())
							{
								if(mMediaBrowserHelper != null && mMediaBrowserHelper.getMediaController() != null)
								{
									PlaybackStateCompat playbackState = mMediaBrowserHelper.getMediaController().getPlaybackState();
									if(playbackState != null)
									{
										long position = playbackState.getPosition();
										long positionInSeconds = TimeUnit.MILLISECONDS.toSeconds(position);
										MusicLibrary.getInstance().updatePlayingPosition(positionInSeconds);
									}
								}
								
								// report to IM
								JSONObject data=MusicLibrary.getInstance().getCurrentMediaMetaData();
								if(data != null)
								{
									String state=data.optString(DataKeyPlayerStatus, null);
									if(state != null && state.trim().equalsIgnoreCase(DataKeyCurrentPlayerStatusPlaying))
									{
										// add the playtime
										data.putOpt("playTime", MusicLibrary.getInstance().getIntermediatePlayTimeInSeconds());
										
										// raise event
										mLogger_.trace("CuemeMediaPlayerManager : PlayTimeUpdaterTask() : raising 'playing' event : "+data);
										raiseIMEvent(S_EventPlaying, null, data);
									}
								}
							}
						}
						catch(Exception e)
						{
							mLogger_.error("CuemeMediaPlayerManager : PlayTimeUpdaterTask() : exception = "+e.toString());
						}
					}
				};
				// start after 1sec, then every INTERVAL ms
				this.__timer=new Timer();
				this.__timer.scheduleAtFixedRate(this.__task, 1000, this.INTERVAL);
			}
		}
	}
	
	/**
	 * One-shot pause scheduler. start first cancels any earlier Timer, then schedules a single run
	 * after the given delay when it is positive. When it fires, it pauses only if the player is
	 * playing, and as an auto pause, so no pauseSuccess event is raised.
	 */
	class SleepingTimer
	{
		private TimerTask __task=null;
		private Timer __timer=null;
		
		private void cancel()
		{
			if(this.__timer != null)
			{
				this.__timer.cancel();
				this.__timer=null;
			}
		}
		
		public void stop()
		{
			this.cancel();
		}
		
		public void start(long delay)
		{
			this.cancel();
			
			if(delay > 0)
			{	
				this.__task=new TimerTask()
				{
					@Override
					public void run()
					{
						try
						{
							mLogger_.debug("CuemeMediaPlayerManager : SleepingTimer() : begin");
							
							//pause the player
							if(isPlaying())
							{
								mLogger_.debug("CuemeMediaPlayerManager : sleepingTimer() : auto pausing player...");
								doPause("", null, true);
								mLogger_.debug("CuemeMediaPlayerManager : sleepingTimer() : auto pausing player...done");
							}
						}
						catch (Exception e)
						{
							mLogger_.error("CuemeMediaPlayerManager : sleepingTimer() : auto pausing player...excpetion %s", e);
						}
						finally
						{
							// Inside the anonymous TimerTask, cancel() resolves to the task's own
							// inherited cancel, not SleepingTimer.cancel. The task is cancelled
							// while __timer stays set, and the next start cancels that Timer.
							cancel();
						}
						mLogger_.debug("CuemeMediaPlayerManager : SleepingTimer() : end");
					}
				};
				// run once after the delay
				this.__timer=new Timer();
				// schedule runs the task once after delay milliseconds. Example: start(600000)
				// fires about ten minutes later.
				this.__timer.schedule(this.__task, delay);
			}
		}
	}
	
	/**
	 * Holds one queued command: its name, target and raw data string. getEventDataJson parses the
	 * data on each call and returns null when there is no data.
	 */
	private class MediaEvent
	{
		final String eventName;
        final String target;
        final String data;

        MediaEvent(String name, String eventTarget, String eventData)
        {
        	this.eventName = name;
            this.target = eventTarget;
            this.data=eventData;
        }
        String getEventName()
        {
        	return this.eventName;
        }
        String getEventTarget()
        {
        	return this.target;
        }
        String getEventData()
        {
        	return this.data;
        }
        JSONObject getEventDataJson()
        {
        	JSONObject jsonData=null;
        	if(this.data != null)
        	{
        		jsonData= JSONUtils.getJsonObject(this.data, mLogger_);
        	}
        	return jsonData;
        }
	}
	
	/**
	 * The keys below are read from command and config JSON. DataKeyEnabledShuffle and
	 * DataKeyEnabledAutoPlay are used both by init and by the update commands.
	 */
	static final String DataKeyLoop="playRepeat";
	static final String DataKeyEnabledShuffle="shuffleEnabled";
	static final String DataKeyEnabledAutoPlay="autoPlayEnabled";
	
	static final String DataKeyMediaPlayerControlsColor="playerControlsColor";
	static final String DataKeyMediaPlayerVideoGravity="videoGravity";
	
	// Media Player Keys
	static final String DataKeyMediaAnalytics="analytics";
	static final String DataKeyMediaAnalyticsEndTime="endTime";
	static final String DataKeyMediaAnalyticsPlayedCompletely="playedCompletely";
	static final String DataKeyMediaAnalyticsStartTime="startTime";
	static final String DataKeyMediaAnalyticsTotalDuration="totalDuration";
	
	/**
	 * PlayingStatusUpdater compares this with the DataKeyPlayerStatus field of MusicLibrary's
	 * metadata, ignoring case, before each periodic report.
	 */
	static final String DataKeyCurrentPlayerStatusPlaying="playing";
	static final String DataKeyCurrentPlayerStatusPaused="paused";
	static final String DataKeyPlayerStatus="status";
	/**
	 * Init option: true starts the player view hidden once setup succeeds. It defaults to false.
	 */
	static final String DataKeyMediaPlayerHidden="hidden";
	
	static final String DataKeyMediaPlayerPreferredBitRate="preferredBitRate";
	static final String DataKeyMediaPlayerPreferredResolution="preferredResolution";
	static final String DataKeyMediaPlayerControlsHidePrevButton="hidePrevButton";
	static final String DataKeyMediaPlayerControlsHideNextButton="hideNextButton";
	static final String DataKeyMediaPlayerControlsHideDurationLabel="hideDurationLabel";
	static final String DataKeyMediaPlayerControlsDefaultPlayerHeight="defaultPlayerHeight";
	/**
	 * Init option stored in mPlayerConfigForceLandscapeOnFullscreen and read by
	 * forceLandscapeOnFullScreen().
	 */
	static final String DataKeyMediaPlayerForceLandscape="forceLandscapeOnFullscreen";

	static final String DataKeySeekTo="seekTo";
	static final String DataKeyNextTrackDelay="nextTrackDelay";
	static final String DataKeyPauseAfterSomeTrackValue="pauseTrack";
	static final String DataKeySleepTimer="sleepTimer";

	
	/**
	 * Extends Exception, but in this class its constants only serve as templates for JSON error
	 * payloads. Each toJson variant starts from errorCode, errorMessage and errorDescription and
	 * adds optional fields.
	 */
	static class CuemeMediaPlayerError extends Exception
	{	
		private static final long serialVersionUID = 1L;
		final public static CuemeMediaPlayerError INVALID_EVENT_TARGET = componentEx(1000,"invalid_event_target", "Invalid event target");
		final public static CuemeMediaPlayerError INVALID_EVENT_DATA = componentEx(1001,"invalid_event_data", "Invalid event data.");
		final public static CuemeMediaPlayerError SDK_ERROR= componentEx(1002,"sdk_error", "SDK error.");
		final public static CuemeMediaPlayerError PERMISSIONS_ERROR = componentEx(8888,"permission_error", "User denied requested permissions.");
		final public static CuemeMediaPlayerError UNKNOWN_ERROR = componentEx(9999,"unknown_error", "unknown error.");
		
		// player specific
		final public static CuemeMediaPlayerError INIT_ERROR = componentEx(3001,"init_error", "setup error.");
		final public static CuemeMediaPlayerError PLAY_ERROR = componentEx(3002,"play_error", "play error");
		final public static CuemeMediaPlayerError PAUSE_ERROR = componentEx(3003,"pause_error", "pause error");
		final public static CuemeMediaPlayerError RESUME_ERROR = componentEx(3004,"resume_error", "resume error");
		final public static CuemeMediaPlayerError SKIP_TO_NEXT_ERROR = componentEx(3005,"skip_to_next_error", "skip to next error");
		final public static CuemeMediaPlayerError SKIP_TO_PREVIOUS_ERROR = componentEx(3006,"skip_to_previous_error", "skip to previous error");
		final public static CuemeMediaPlayerError SEEK_ERROR = componentEx(3007,"seek_error", "seek error");
		final public static CuemeMediaPlayerError FORWARD_ERROR = componentEx(3008,"forward_error", "forward error");
		final public static CuemeMediaPlayerError REWIND_ERROR = componentEx(3009,"rewind_error", "rewind error");
		final public static CuemeMediaPlayerError STOP_ERROR = componentEx(3010,"stop_error", "stop error");
		final public static CuemeMediaPlayerError PLAYER_ERROR = componentEx(4001,"player_error", "player error.");
				
		final static String KEY_ERROR_CODE = "errorCode";
		final static String KEY_ERROR_MESSAGE = "errorMessage";
		final static String KEY_ERROR_DESCRIPTION = "errorDescription";
		final static String KEY_PLATFORM_ERROR_CODE="platformErrorCode";
		final static String KEY_PLATFORM_ERROR_MESSAGE="platformErrorMessage";
		
		final public int errorCode;
		final public String errorMessage;
		final public String errorDescription;
		
		public CuemeMediaPlayerError(int errorCode, String message, String description, Throwable cause)
		{
			super(description, cause);
			this.errorCode = errorCode;
			this.errorMessage = message;
			this.errorDescription = description;
		}
		/**
		 * Builds the three base fields from the constant's own values. putOpt's JSONException is
		 * swallowed, so a partly filled object can still be returned.
		 */
		public JSONObject toJson()
		{
			JSONObject jError = new JSONObject();
			try
			{
				jError.putOpt(KEY_ERROR_CODE, this.errorCode);
				jError.putOpt(KEY_ERROR_MESSAGE, this.errorMessage);
				jError.putOpt(KEY_ERROR_DESCRIPTION, this.errorDescription);
			}
			catch(Exception e)
			{}
			return jError;
		}
		
		/**
		 * A null description keeps the default. Example: PLAYER_ERROR.toJson(null) gives
		 * errorDescription "player error.", while toJson("timeout") gives "timeout".
		 */
		public JSONObject toJson(String description)
		{
			JSONObject jError = new JSONObject();
			try
			{
				jError.putOpt(KEY_ERROR_CODE, this.errorCode);
				jError.putOpt(KEY_ERROR_MESSAGE, this.errorMessage);
				jError.putOpt(KEY_ERROR_DESCRIPTION, description==null?this.errorDescription:description);
			}
			catch(Exception e)
			{}
			
			return jError;
		}
		
		/**
		 * Adds platformErrorCode and platformErrorMessage to the base fields. putOpt leaves out
		 * null values, so a null code simply omits its key.
		 */
		public JSONObject toJson(String description, String platformErrorCode, String platformErrorMessage)
		{
			JSONObject jError = toJson(description);
			try
			{
				jError.putOpt(KEY_PLATFORM_ERROR_CODE, platformErrorCode);
				jError.putOpt(KEY_PLATFORM_ERROR_MESSAGE, platformErrorMessage);
			}
			catch(Exception e)
			{}
			return jError;
		}
		
		/**
		 * Adds a "request" object with the event name and its data, only when eventName is
		 * non-null. A call whose third argument is a String, like the INIT_ERROR call in
		 * initialize, resolves to the three-String overload above instead, since it is more
		 * specific.
		 */
		public JSONObject toJson(String description, String eventName, Object eventData)
		{
			JSONObject jError = toJson(description);
			try
			{
				if(eventName != null)
				{
					//save the event request
					JSONObject eventInfo=new JSONObject();
					eventInfo.putOpt("eventName", eventName);
					if(eventData != null)
					{
						if(eventData instanceof String)
						{
							eventInfo.putOpt("eventData", (String)eventData);
						}
						else if (eventData instanceof JSONObject)
						{
							eventInfo.putOpt("eventData", (JSONObject)eventData);
						}
						else
						{
							eventInfo.putOpt("eventData", eventData+"");
						}
					}
					jError.putOpt("request", eventInfo);
				}
			}
			catch(Exception e)
			{}
			return jError;
		}
		
		public String toJsonString()
		{
			return this.toJson().toString();
		}
		
		/**
		 * Overrides Throwable.toString to show the JSON form of the base fields.
		 */
		public String toString()
		{
			return "CuemeMediaPlayerError: "+toJsonString();		
		}
		
		/**
		 * Builds a constant with no cause. The message becomes errorMessage and the description
		 * becomes both errorDescription and the Exception message.
		 */
		private static CuemeMediaPlayerError componentEx(int code, String message, String description)
		{
			return new CuemeMediaPlayerError(code, message, description, null);
		}
	}
	
	/**
	 * The background and foreground hooks are empty, so playback is unaffected by these lifecycle
	 * changes.
	 */
	public void onApplicationBackground() throws Exception {}

	/**
	 * No action when the application returns to the foreground.
	 */
	public void onApplicationForeground() throws Exception {}

	/**
	 * No action when the container goes to the background.
	 */
	public void onContainerBackground() throws Exception {}

	/**
	 * No action when the container returns to the foreground.
	 */
	public void onContainerForeground() throws Exception {}

	/**
	 * Returns false and does not read the given config or state, so nothing is restored.
	 */
	public boolean onRestoreState(Hashtable<String, Object> config,JSONObject state) throws Exception
	{
		return false;
	}

	/**
	 * Returns null, so no player state is saved for a later onRestoreState.
	 */
	public JSONObject onSaveState() throws Exception
	{
		return null;
	}
}
