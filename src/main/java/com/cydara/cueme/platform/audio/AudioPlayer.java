/*
 * Plays audio from a local path or a URL for whichever caller holds a class-wide lock token.
 * acquireLock asks the current holder to give way; if it agrees, that holder is queued as pending
 * and the new caller gets a fresh token. releaseLock hands a new token to the oldest pending
 * holder, or else tells registered listeners the player is free. playUrl and stopPlaying check the
 * token, then drive one shared Player, which downloads a stream to a temp file on its own thread
 * and plays successive snapshot copies through replaceable MediaPlayers.
 */
package com.cydara.cueme.platform.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;

import com.cydara.cueme.platform.IResourceAvailableCallback;
import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.platform.util.ReferenceUtils;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.UrlAgent;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AudioPlayer {

	/**
	 * Receives play events; it is also what acquireLock records as the holder. A Player reaches
	 * the callback of the AudioPlayer whose playUrl created it.
	 */
	IPlayerCallback callback = null;
	/**
	 * Token of the current holder, null when free; callers must present this exact object,
	 * compared by identity.
	 */
	private static Object lockToken = null;
	private static Date lockTime = null;
	
	/**
	 * IResourceAvailableCallback listeners; grantLock tells each resourceNotAvailable and empties
	 * the list, while a release with nothing pending tells each resourceAvailable and keeps them.
	 */
	private static List notifyCallbacks = new ArrayList();
	/**
	 * IPlayerCallback holders that gave way in acquireLock, oldest first; releaseLock regrants to
	 * the first.
	 */
	private static List pendingCallbacks = new ArrayList();
	private static IPlayerCallback currentCallback = null;

	Logger logger = null;
	
	IApplicationContext appContext = null;
	
	@SuppressWarnings("unchecked")
	public AudioPlayer(final IPlayerCallback callback, IApplicationContext appContext,
			Logger logger) {
		this.callback = callback;
		this.appContext = appContext;
		this.logger = logger;
		logger.debug("AudioPlayer created.");
	}

	/**
	 * Clears the token, holder and grant time and cleans up the shared Player; returns 0, or -1 if
	 * cleanup threw. Both callers hold the class monitor.
	 */
	private int releasePlayer()
	{
		logger.debug("AudioPlayer :: release : start");
		int status = -1;
		try {
			logger.debug("AudioPlayer :: Lock was held from %s to %s", lockTime, new Date());
			lockToken = null;
			currentCallback = null;
			lockTime = null;
			if(player != null){
				player.cleanup();
			}
			status = 0;
		} catch (Exception e) {
			logger.error(e);
		}
		logger.debug("AudioPlayer :: release : end : status=%d", status);
		return status;
	}
	
	/**
	 * Makes callback the holder with a new token object, so any earlier token stops matching. The
	 * new holder is dropped from both waiting lists, and each remaining listener is told the
	 * resource is taken and then forgotten, so it must register again to hear of a later release.
	 */
	private static Object grantLock(final IPlayerCallback callback)
	{
		AudioPlayer.lockToken = new Object();
		AudioPlayer.lockTime = new Date();
		AudioPlayer.currentCallback = callback;
		
		if(AudioPlayer.pendingCallbacks.contains(callback)){
			AudioPlayer.pendingCallbacks.remove(callback);
		}

		if(AudioPlayer.notifyCallbacks.contains(callback)){
			AudioPlayer.notifyCallbacks.remove(callback);
		}
		
		for (int i = 0; i < AudioPlayer.notifyCallbacks.size(); i++) {
			IResourceAvailableCallback iCallback = (IResourceAvailableCallback) AudioPlayer.notifyCallbacks
					.get(i);
			iCallback.resourceNotAvailable();
		}
		AudioPlayer.notifyCallbacks.clear();

		return AudioPlayer.lockToken;
	}
	
	/**
	 * Returns a fresh token for this instance's callback, or null if the holder refuses. Example:
	 * A holds the lock and B calls this; A's relinquishPlayerLock returns true, the Player is
	 * cleaned up, A hears playerLockRelinquished and is queued, and B gets the token. When B later
	 * releases, A receives playerLockReacquired with a new token.
	 */
	@SuppressWarnings("unchecked")
	public final Object acquireLock() {
		synchronized (AudioPlayer.class) {

			Object token = null;

			if (AudioPlayer.lockToken != null && AudioPlayer.currentCallback!=null) {
				boolean relinquished = currentCallback.relinquishPlayerLock();
				if(!relinquished){
					logger.debug("AudioPlayer : Lock is not relinquished, so can't assign to new process.");
					return token;
				}
				logger.debug("AudioPlayer : relinquished the Lock, so assigning to new process.");
				// releasePlayer() clears currentCallback, so keep the previous owner
				IPlayerCallback previousCallback = currentCallback;
				releasePlayer();
				previousCallback.playerLockRelinquished();
				AudioPlayer.pendingCallbacks.add(previousCallback);
			}

			// Null here when nobody held the lock or the holder just gave way.
			if (AudioPlayer.lockToken == null) {			
				token = grantLock(callback);
			} else {
				logger.debug("AudioPlayer : Currently lock is owned by another process, so can be assigned.");
			}
			return token;
		}
	}


	/**
	 * Shared by all instances; replaced on every playUrl and cleaned up whenever the lock changes
	 * hands.
	 */
	private static Player player = null;
	
	/**
	 * The caller's token must match. Any earlier Player is aborted and cleaned up before a new one
	 * starts. Returns the new Player's start status: 0 once its worker thread runs, -1 if starting
	 * failed; later playback errors arrive through the callback.
	 */
	public final int playUrl(Object playerLock, String url)
			throws InvalidLockException {
		logger.debug("AudioPlayer :: playUrl : start");
		
		if (ReferenceUtils.isSameReference(lockToken, playerLock) == false) {
			throw new InvalidLockException(
					"Player Lock is invalid. May not be the owner of the Lock.");
		}
		if (player != null) {
			// The previous download stops at its next read.
			player.abortPlay = true;
			player.cleanup();
		}
		player = new Player();
		return player.playUrl(url);
	}
	
/**
 * State for one URL. The worker thread appends to downloadFile while the MediaPlayer plays a
 * separate snapshot copy of it; to reach newly arrived data, transferBuffer takes a fresh snapshot
 * on a fresh MediaPlayer.
 */
final class Player{

		
		/**
		 * Bytes read divided by 1000 in integer arithmetic; 16 or more starts playback.
		 */
		int totalKbRead = 0;

		MediaPlayer mediaPlayer = null;
		/**
		 * Temp file that the download loop keeps appending to.
		 */
		File downloadFile = null;
		/**
		 * Snapshot file the current MediaPlayer is reading.
		 */
		private File playingFile = null;

		/**
		 * True once the stream is fully read, or a local file has started, so that onPlayStopped
		 * can tell a real end from a drained snapshot.
		 */
		volatile boolean downloadComplete = false;
		boolean prepared = false;
		/**
		 * Set by stopPlay or by AudioPlayer.playUrl and never cleared, so an aborted Player stays
		 * aborted.
		 */
		volatile boolean abortPlay = false;
		// Set when playback used up the buffered data while the download goes on.
		private volatile boolean bufferRanOut = false;

		final void notifyPlayStarted() {

			logger.debug("Player: PlayStarted : callback : %d", new Date().getTime());
			if (callback != null) {
				callback.playStarted();
			}
			logger.debug("Player : playStarted done ");

		}

		/**
		 * Copies src's bytes as they stand now into dst, truncating dst first; throws IOException
		 * if src is missing.
		 */
		private void copyFile(File src, File dst) throws IOException {
			if (!src.exists()) {
				throw new IOException(
						"Old location does not exist when transferring "
								+ src.getPath() + " to " + dst.getPath());
			}

			InputStream istream = new FileInputStream(src);
			FileOutputStream ostream = new FileOutputStream(dst, false);
			FileUtils.writeToFile(istream, ostream, null, logger);
		}

		final void notifyError(String msg) {
			logger.debug("Player : errorInPlaying");
			if (callback != null) {
				callback.errorInPlaying(msg);
			}
		}

		/**
		 * Synchronized because both the MediaPlayer completion callback and stopPlay call it.
		 */
		final synchronized void onPlayStopped() {
			logger.debug("Player :: PlayStopped : callback %d", new Date().getTime());
			logger.debug("Player :playStopped callback: mDownloadComplete_=%b, mAbortPlay_=%b",
							downloadComplete,abortPlay);
			// The stop callback fires only when the whole file has been read or play was aborted;
			// a buffer running out mid-download keeps the download, and the next transfer resumes
			// play.
			if (downloadComplete || abortPlay) {
				prepared = false;
				logger.debug("Player :: PlayStopped : callback to main : %d", new Date().getTime());
				if (callback != null) {
					callback.playStopped();

				}
				cleanup();
			} else {
				bufferRanOut = true;
			}
			logger.debug("Player :playStopped done ");
		}

		/**
		 * Puts a new, unprepared MediaPlayer in the field; onCompletion routes to onPlayStopped.
		 * The caller releases any previous player itself.
		 */
		final void createMediaPlayer() {
			logger.debug("Player :createMediaPlayer start ");
			try {
				
				
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						try {
							logger.debug("Player :: onPrepared.");
							mediaPlayer.start();
							if (!prepared) {
								prepared = true;
							}
						} catch (Exception e) {
							logger.error(e);
						}
					}
				});

				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						logger.debug("Player :: onCompletion.");
						onPlayStopped();
					}
				});

				mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener(){
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						
					}
				});
			} catch (Exception e) {
				logger.error(e);
			}
			logger.debug("Player :createMediaPlayer end ");
		}

		/**
		 * First start of a stream: snapshots downloadFile, prepares a MediaPlayer on the copy
		 * synchronously and starts it. IOExceptions are logged and not rethrown.
		 */
		final void startMediaPlayer() {

			logger.debug("Player :startMediaPlayer start.");

			try {
				File f = File.createTempFile("playingMedia", ".dat");
				logger.debug("Player :: startMediaPlayer : Copying from File : %s :: To file : %s",downloadFile.getName(),
								f.getName());
				
				copyFile(downloadFile, f);
				logger.debug("Player : startMediaPlayer : %d, %s",f.length(),
						f.getAbsolutePath());
				createMediaPlayer();
				mediaPlayer.setDataSource(f.getAbsolutePath());
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.prepare();
				mediaPlayer.start();
				playingFile = f;
			} catch (IOException e) {
				logger.error(e);
			}

			logger.debug("Player :startMediaPlayer end.");
		}

		/**
		 * Called when the snapshot is nearly used up. Example: at 9500 ms of a 10000 ms snapshot,
		 * it pauses, copies the larger download, prepares a new player, seeks to 9500 and starts
		 * again because it was playing.
		 */
		final void transferBuffer() {
			logger.debug("Player :transferBufferToMediaPlayer start.");
			boolean alreadyPlaying = false;
			try {
				boolean atEndOfFile = false;

				// Whether it was playing, or had played all the buffered data, is read before
				// pausing so playback resumes only then.
				alreadyPlaying = mediaPlayer.isPlaying() || bufferRanOut;
				bufferRanOut = false;

				// Read before the player is replaced so the new one resumes at the same point.
				int position = mediaPlayer.getCurrentPosition();

				logger.debug("Player : transferBufferToMediaPlayer : pausing MediaPlayer.");
				mediaPlayer.pause();

				File f = File.createTempFile("playingMedia", ".dat");
				logger.debug("Player :: transferBufferToMediaPlayer : Copying from File : %s :: To file : %s size=%d", 
								downloadFile.getName(), f.getName(),downloadFile.length());
				
				copyFile(downloadFile, f);

				// Open a new MediaPlayer on a copy of the buffered data; the old one and its copy go.
				MediaPlayer previousPlayer = mediaPlayer;
				File previousFile = playingFile;
				createMediaPlayer();
				// The old player is released and its snapshot deleted only after the new one
				// exists.
				previousPlayer.release();
				FileUtils.deleteFile(previousFile);

				
				mediaPlayer.setDataSource(f.getAbsolutePath());
				mediaPlayer.prepare();

				// Skip to the previous position.
				mediaPlayer.seekTo(position);

				playingFile = f;

				// True within 1000 ms of the new snapshot's end; e.g. duration 20000 and position
				// 19200 leave 800, so playback starts.
				atEndOfFile = (mediaPlayer.getDuration() - mediaPlayer
						.getCurrentPosition()) <= 1000;
				
				// Restart if it was already playing or is near the end of the buffered data.
				if (alreadyPlaying || atEndOfFile) {
					logger.debug("Player : transferBufferToMediaPlayer : starting MediaPlayer.");
					mediaPlayer.start();
				}

				
			} catch (Exception e) {
				logger.error(e);
			}
		}

		/**
		 * Temp files are not deleted here; cleanup deletes them before calling this. An abort
		 * stays, so the download of a stopped player does not go on.
		 */
		final void resetState() {
			downloadComplete = false;
			playingFile = null;
			totalKbRead = 0;
		}

		/**
		 * Stops and releases the MediaPlayer, deletes both temp files and resets counters; a
		 * failure in stop or release is logged so the files are still deleted.
		 */
		public final void cleanup() {
			logger.debug("Player : cleanup start ");

			try {
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
			} catch (Exception e) {
				logger.error(e);
			}

			FileUtils.deleteFile(playingFile);
			FileUtils.deleteFile(downloadFile);

			resetState();
			logger.debug("Player :cleanup end ");
		}

		/**
		 * Returns 0 as soon as the worker thread starts; that thread does all the work. A url
		 * starting with "/" is played as a local file, and anything else is downloaded through
		 * UrlAgent.
		 */
		public final int playUrl(final String url) {
			int status = -1;

			logger.debug("Player::PlayUrl : %s",url);
			try {

				Runnable playProcess = new Runnable() {
					public void run() {
						
						try {
							logger.debug("Player :downloadAudioIncrement start ");
							resetState();
																				
							if (url.startsWith("/")) {
								// playUrl Stored file
								createMediaPlayer();
								try {
									// Opens the file through a FileDescriptor; if that fails, the
									// path itself is handed to setDataSource.
									FileInputStream fis = new FileInputStream(url);
									FileDescriptor fd = fis.getFD();
									mediaPlayer.setDataSource(fd);
								} catch (Exception e) {
									logger.error("Player :: downloadAudioIncrement error in reading local file : ", e);
									mediaPlayer.setDataSource(url);
								}
									
								
								mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mediaPlayer.prepare();
								mediaPlayer.start();
								
								notifyPlayStarted();
								// Marked complete so the completion callback ends playback through
								// onPlayStopped.
								downloadComplete = true;
							} else {
								
								// playUrl Streamed file
								InputStream responseStream = null;
								FileOutputStream fos = null;
								try {
									int totalBytesRead = 0;
									int readBytes=0;
									IURLHandler urlHandler = UrlAgent.getUrlHandler(url, appContext, logger);
									urlHandler.setProcessOutput(false);
									urlHandler.execute();
									responseStream = urlHandler.getResponseStream();

									if (responseStream == null) {
										logger.error("Player :: Unable to create InputStream for mediaUrl:%s", url);
									}
									// playStarted is reported before any audio has been buffered.
									notifyPlayStarted();
									downloadFile = File.createTempFile("downloadingMedia_",".dat");
									fos = new FileOutputStream(downloadFile);
									final int readBufferSize = 16384;
									final byte[] buf = new byte[readBufferSize];
									do {
										readBytes = responseStream.read(buf);
										logger.debug("Player :: Downloaded : size:%d", readBytes);
										
										if (readBytes > 0) {
											// The abort flag is checked after each read that
											// returns data, before it is written.
											if (abortPlay) {
												break;
											}
											fos.write(buf,0,readBytes);
											totalBytesRead += readBytes;
											// E.g. three 16384-byte reads give 49152 bytes, so 49.
											totalKbRead = totalBytesRead / 1000;
											
											logger.debug("Player :testMediaBuffer ");
											// Try to start the MediaPlayer once enough data is buffered.
											
											if (mediaPlayer == null) {
		
												logger.debug("Player :testMediaBuffer mMediaPlayer_ is null");
												// One full 16384-byte read already gives 16384 /
												// 1000 = 16, so playback can start after the first
												// full read.
												if (totalKbRead >= 16) {
													logger.debug("Player :testMediaBuffer mMediaPlayer_ is null and totalKbRead >= 16");
													try {
														startMediaPlayer();
													} catch (Exception e) {
														logger.error(e);
													}
												}
											} else if ((mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) <= 1000) {
												logger.debug("Player :testMediaBuffer calling transferBufferToMediaPlayer");
												transferBuffer();
											}
										} else {
											break;
										}
									} while (abortPlay == false);
									// Reached when a read returns no data or the abort flag is
									// set.
									downloadComplete = true;
									

									// After the whole stream is in, a stream under 16000 bytes
									// starts here for the first time; otherwise a last transfer
									// adds the tail.
									if (abortPlay == false) {
										if (totalKbRead < 16 && mediaPlayer == null) {
											startMediaPlayer();
										}else {
											transferBuffer();
										}
									}
									
									logger.debug("Player :fireDataFullyLoaded ");
								} catch (Exception e) {
									logger.error(e);
									// A stopped player's download ends quietly; any other failure
									// is the caller's to hear.
									if (!abortPlay) {
										notifyError("Player: failed to play:");
									}
								}finally{
									FileUtils.closeQuitely(responseStream, logger);
									FileUtils.closeQuitely(fos, logger);
								}

							}							

							logger.debug("Player : downloadAudioIncrement end ");
						} catch (IOException e) {
							logger.error(e);
							notifyError("Player: failed to play:");
						}
					}

				};

				// Start a new Thread to download and play the media.
				Thread playThread = new Thread(playProcess);
				playThread.start();
				
				logger.debug("Player::Play Started :  %s",url);
				status = 0;
			} catch (Exception e) {
				logger.error(e);
				notifyError("failed to play:");
			}
			
			logger.debug("Player::PlayUrl : %s, status:%d",url,status);
			
			return status;
		}

		/**
		 * The abort flag is set first so the download loop stops and onPlayStopped takes its
		 * cleanup branch. stop is called only once prepared is set. Always returns 0.
		 */
		public final int stopPlay() {
			logger.debug("Player : stopPlay start");
			int status = 0;
			abortPlay = true;
			if(prepared){
				mediaPlayer.stop();
			}
			onPlayStopped();
			
			logger.debug("Player : stopPlay end : %d", status);
			return status;
		}
	}
	
	/**
	 * The caller's token must match; returns the Player's status, or -1 if nothing has been played
	 * yet.
	 */
	public final int stopPlaying(Object playerLock) throws InvalidLockException {
		logger.debug("AudioPlayer :: stopRecording : start");
		if (ReferenceUtils.isSameReference(lockToken, playerLock) == false) {
			throw new InvalidLockException(
					"Recorder Lock is invalid. May not be the owner of the Lock.");
		}
		int status = -1;
		if (player != null) {
			status = player.stopPlay();			
		}
		return status;
	}

	
	/**
	 * Duplicates are ignored; the class monitor guards the shared list.
	 */
	public final void registerNotifyCallback(final IResourceAvailableCallback callback) {
		synchronized (AudioPlayer.class) {
			if (notifyCallbacks.contains(callback) == false) {
				notifyCallbacks.add(callback);
			}
		}
	}
	
	public final void unRegisterNotifyCallback(final IResourceAvailableCallback callback) {
		synchronized (AudioPlayer.class) {
			if (notifyCallbacks.contains(callback)) {
				notifyCallbacks.remove(callback);
			}
		}
	}

	/**
	 * The token is checked before the monitor is taken. The Player is cleaned up and the token
	 * cleared; then the oldest pending holder gets a new token through playerLockReacquired, or
	 * else every listener hears resourceAvailable.
	 */
	public final int releaseLock(Object playerLock) throws InvalidLockException {
		logger.debug("AudioPlayer :: stopRecording : start");
		if (ReferenceUtils.isSameReference(lockToken, playerLock) == false) {
			throw new InvalidLockException(
					"Recorder Lock is invalid. May not be the owner of the Lock.");
		}
		
		// The class monitor guards the lock state that all instances share.
		synchronized (AudioPlayer.class) {
		
			int result = releasePlayer();
			logger.debug("AudioPlayer :: Lock was held from %s to %s", AudioPlayer.lockTime, new Date());
			// Pending holders come first; e.g. with A pending and L registered, A gets the lock
			// and grantLock tells L resourceNotAvailable.
			if(AudioPlayer.pendingCallbacks!=null && AudioPlayer.pendingCallbacks.size()>0){
				IPlayerCallback iCallback = (IPlayerCallback)AudioPlayer.pendingCallbacks.remove(0);
				Object token = grantLock(iCallback);
				iCallback.playerLockReacquired(token);
			}else if (AudioPlayer.notifyCallbacks!=null && AudioPlayer.notifyCallbacks.size()>0) {
				
				for (int i = 0; i < AudioPlayer.notifyCallbacks.size(); i++) {
					IResourceAvailableCallback iCallback = (IResourceAvailableCallback) AudioPlayer.notifyCallbacks
							.get(i);
					iCallback.resourceAvailable();
				}
			}
			return result;
		}

	}

}
