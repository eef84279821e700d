/*
 * Serializes use of one microphone recorder across all AudioRecorder instances through a static,
 * token-based lock, and wraps an Android MediaRecorder session that records to a temporary file
 * and hands back its bytes. A caller first gets a token from acquireLock, passes it to
 * startRecording, stopRecording, getAudio or cancelRecording, and finally to releaseLock; a token
 * that doesn't match the current owner raises InvalidLockException. A newcomer can take the lock
 * from a holder that agrees to relinquish it, and the displaced holder is queued and gets the lock
 * back when the newcomer releases. Registered notify callbacks learn when the recorder is taken or
 * becomes free. Recording may first need a runtime RECORD_AUDIO permission request, in which case
 * it starts later from the permission result.
 */
package com.cydara.cueme.platform.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.cydara.cueme.platform.IResourceAvailableCallback;
import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.platform.util.EqualityUtils;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Lock state, the waiting lists and the active Recorder are static, so every instance sees and
 * changes the same state; instances differ only in their callback, encoding and logger.
 */
public final class AudioRecorder {

	// ********************************************************************************************************************************
	// Static Fields
	// ********************************************************************************************************************************

	private static List notifyCallbacks = new ArrayList();

	// stores the callbacks that are waiting for recorder
	private static List pendingCallbacks = new ArrayList();

	// ********************************************************************************************************************************
	// Static Variables
	// ********************************************************************************************************************************

	private static Object lockOwner = null;

	/**
	 * Used only in the debug log that reports how long the lock was held.
	 */
	private static Date lockAcquiredAt = null;

	/**
	 * Callback of the current owner; acquireLock asks it whether it will give the lock up.
	 */
	private static IRecorderCallback lockHolder = null;

	/**
	 * The single shared recording session, replaced on each startRecording and bound to the
	 * instance that started it.
	 */
	private static Recorder recorder = null;

	// ********************************************************************************************************************************
	// Instance Fields
	// ********************************************************************************************************************************

	IRecorderCallback callback = null;

	/**
	 * Read by Recorder when a recording starts, so it decides the output format, encoder and file
	 * extension of that session.
	 */
	AudioEncoding encoding = null;

	Logger logger = null;

	// ********************************************************************************************************************************
	// Constructor
	// ********************************************************************************************************************************

	public AudioRecorder(IRecorderCallback callback, AudioEncoding encoding, Logger logger) {
		// The logger must be non-null, since the constructor logs through it at once.
		this.callback = callback;
		this.encoding = encoding;
		this.logger = logger;
		this.logger.debug("AudioRecorder created.");
	}

	/**
	 * Falls back to a default AudioEncoding for callers that don't choose one.
	 */
	public AudioRecorder(IRecorderCallback callback, Logger logger) {
		this(callback, new AudioEncoding(), logger);
	}

	// ********************************************************************************************************************************
	// Private Method(s)
	// ********************************************************************************************************************************

	/*
	 * Release the Lock State.
	 */
	private int releaseLockState() {
		logger.debug("AudioRecorder :: release : start");
		// Stays -1 only if clearing state or releasing the recorder throws.
		int status = -1;
		try {
			// Release Recorder Lock.
			logger.debug("AudioRecorder :: Lock was held from %s to %s", lockAcquiredAt, new Date());
			// The three lock fields are cleared together so the lock reads as free in every later
			// check.
			lockOwner = null;
			lockHolder = null;
			lockAcquiredAt = null;

			// Release Recoder.
			if (recorder != null) {
				// The recorder object is kept but emptied: its media session, temp file and
				// captured bytes are discarded, so audio must be fetched before the lock is
				// released.
				recorder.release();
			}

			status = 0;
		} catch (Exception e) {
			logger.error(e);
		}
		logger.debug("AudioRecorder :: release : end : status=%d", status);
		return status;
	}

	/*
	 * Acquire the Lock
	 */
	private static Object grantLock(IRecorderCallback recordercallback) {
		// Each grant makes a fresh token object, so a token from an earlier grant no longer
		// matches lockOwner.
		lockOwner = new Object();
		lockAcquiredAt = new Date();
		lockHolder = recordercallback;

		// remove from pending if callback is in pending list.
		if (pendingCallbacks.contains(recordercallback))
			pendingCallbacks.remove(recordercallback);

		// remove not available callback if its there.
		if (notifyCallbacks.contains(recordercallback))
			notifyCallbacks.remove(recordercallback);

		// notify all waiting resources that the recorder is not available.
		for (int index = 0; index < notifyCallbacks.size(); index++) {
			((IResourceAvailableCallback) notifyCallbacks.get(index)).resourceNotAvailable();
		}

		// empty callbacks after notify.
		notifyCallbacks.clear();
		// Callers run this under the class monitor, from acquireLock or releaseLock.
		return lockOwner;
	}

	// ********************************************************************************************************************************
	// Member Method(s)
	// ********************************************************************************************************************************

	/*
	 * Acquire
	 */
	public Object acquireLock() {
		// The class monitor guards the static lock state shared by all instances.
		synchronized (AudioRecorder.class) {
			Object acquiredLock = null;

			// Example: A holds the lock and B calls acquireLock; if A agrees, A is released, told,
			// queued, and B gets a new token; if A refuses, B gets null.
			if (lockOwner != null && lockHolder != null) {
				if (lockHolder.relinquishRecorderLock()) {
					logger.debug("relinquished the Lock, so assigning to new process.");
					IRecorderCallback tempCallback = lockHolder;
					releaseLockState();
					// State is cleared before the holder is told, and the holder is queued
					// afterwards, so releaseLock hands it the lock back when the newcomer
					// finishes.
					tempCallback.recorderLockRelinquished();
					pendingCallbacks.add(tempCallback);
				} else {
					logger.debug("Lock is not relinquished, so can't assign to new process.");
					return acquiredLock;
				}
			}

			// Also reached when a lock exists without a holder callback, in which case nothing is
			// granted and null is returned.
			if (lockOwner == null) {
				acquiredLock = grantLock(callback);
			} else {
				logger.debug("Currently lock is owned by another process, so can be assigned.");
			}
			return acquiredLock;
		}
	}

	/*
	 * cancelRecording
	 */
	public int cancelRecording(Object recorderLock) throws InvalidLockException {
		logger.debug("AudioRecorder :: cancelRecording : start");
		// Same owner check as the other token-taking methods; returns -1 when no recording session
		// exists yet.
		if (EqualityUtils.areEqual(lockOwner, recorderLock)) {
			int status = -1;
			if (recorder != null) {
				status = recorder.cancelRecording();
			}
			logger.debug("AudioRecorder :: cancelRecording : end : status=%d", status);
			return status;
		} else {
			throw new InvalidLockException("Recorder Lock is invalid. May not be the owner of the Lock.");
		}
	}

	/*
	 * Get Audio Recorded.
	 */
	public byte[] getAudio(Object recorderLock) throws InvalidLockException {
		if (EqualityUtils.areEqual(lockOwner, recorderLock)) {
			if (recorder != null) {
				return recorder.getAudio();
			} else {
				return null;
			}
		} else {
			throw new InvalidLockException("Recorder Lock is invalid. May not be the owner of the Lock.");
		}
	}

	/**
	 * Duplicates are ignored; grantLock clears this list after telling its members the recorder is
	 * taken, so a registration lasts only until the next grant.
	 */
	public void registerNotifyCallback(IResourceAvailableCallback callback) {
		synchronized (AudioRecorder.class) {
			if (!notifyCallbacks.contains(callback))
				notifyCallbacks.add(callback);
		}
	}

	/**
	 * release
	 */
	public int releaseLock(Object recorderLock) throws InvalidLockException {
		// Pending callbacks are served before notify callbacks.
		logger.debug("AudioRecorder :: releaseLock : start");
		// The class monitor guards the lock state that all instances share, as acquireLock does,
		// from the owner check on.
		synchronized (AudioRecorder.class) {
			if (EqualityUtils.areEqual(lockOwner, recorderLock)) {
				int status;
				status = releaseLockState();
				logger.debug("AudioRecorder :: Lock was held from %s to %s", lockAcquiredAt, new Date());
				// Pending callbacks are holders that were displaced, taken oldest first; the first
				// one gets the lock back right away with a new token.
				if (pendingCallbacks != null && pendingCallbacks.size() > 0) {
					IRecorderCallback tempCallback = (IRecorderCallback) pendingCallbacks.remove(0);
					// grantLock also tells every registered notify callback that the recorder is
					// no longer available and then empties that list.
					tempCallback.recorderLockReacquired(grantLock(tempCallback));
				} else if (notifyCallbacks != null && notifyCallbacks.size() > 0) {
					// These callbacks are told the recorder is free but stay registered, so the
					// next grant still reaches them.
					for (int index = 0; index < notifyCallbacks.size(); index++) {
						((IResourceAvailableCallback) notifyCallbacks.get(index)).resourceAvailable();
					}
				}
				logger.debug("AudioRecorder :: releaseLock : end : status=%d", status);
				return status;
			} else {
				throw new InvalidLockException("Recorder Lock is invalid. May not be the owner of the Lock.");
			}
		}
	}

	/*
	 * Set Encoding to be used.
	 */
	public void setEncoding(AudioEncoding audioEncoding) {
		// Takes effect at the next startRecording, because the encoding is read only when a
		// session starts.
		this.encoding = audioEncoding;
	}

	/*
	 * start recording
	 */
	public int startRecording(Object recorderLock, JSONObject beepConfig) throws InvalidLockException {
		logger.debug("AudioRecorder :: startRecording : start : beepConfig : %s", beepConfig);
		if (EqualityUtils.areEqual(lockOwner, recorderLock)) {
			logger.debug("AudioRecorder :: startRecording : matching lock.");
			// Release & Recreate Recorder.
			if (recorder != null) {
				recorder.release();
			}
			// The new session is tied to this instance, so its callback and encoding apply even if
			// another instance created the earlier session.
			recorder = new Recorder(this);
			int status = recorder.startRecording(beepConfig);

			logger.debug("AudioRecorder :: startRecording : end : status=%d", status);
			return status;
		} else {
			throw new InvalidLockException("Recorder Lock is invalid. May not be the owner of the Lock.");
		}
	}

	/*
	 * stop recording
	 */
	public int stopRecording(Object recorderLock, JSONObject beepConfig) throws InvalidLockException {
		logger.debug("AudioRecorder :: stopRecording : start : beepConfig : %s", beepConfig);
		if (EqualityUtils.areEqual(lockOwner, recorderLock)) {
			int status = -1;
			if (recorder != null) {
				status = recorder.stopRecording(beepConfig);
			}
			logger.debug("AudioRecorder :: stopRecording : end : status=%d", status);
			return status;
		} else {
			throw new InvalidLockException("Recorder Lock is invalid. May not be the owner of the Lock.");
		}
	}

	public void unRegisterNotifyCallback(IResourceAvailableCallback callback) {
		synchronized (AudioRecorder.class) {
			if (notifyCallbacks.contains(callback))
				notifyCallbacks.remove(callback);
		}
	}

	/**
	 * Holds one MediaRecorder session, its temporary output file and the bytes read back after a
	 * stop.
	 */
	private static final class Recorder {

		/**
		 * Stop and release sit in separate try blocks so release still runs when stop throws, as
		 * MediaRecorder does when no valid data was recorded; nulling the field makes repeated
		 * calls do nothing.
		 */
		private void stopAndReleaseMedia() {
			if(mediaRecorder != null) {
				owner.logger.debug("Recorder :: stopping and releasing Recorder.");
				try {
					mediaRecorder.stop();
				}
				catch(Throwable throwable) {
					owner.logger.error("Failed to stop Media Recoder.");
				}
				try {
					mediaRecorder.release();
				}
				catch(Throwable throwable) {
					owner.logger.error("Failed to release Media Recoder.");
				}
				mediaRecorder = null;
			}
		}

		/**
		 * The file only carries audio while recording; once the bytes are read into memory it is
		 * removed.
		 */
		private void deleteAudioFile() {
			if(audioFile != null) {
				owner.logger.debug("Recorder :: Reading Audio File : %s", audioFile.getAbsolutePath());
				FileUtils.deleteFile(audioFile);
				audioFile = null;
			}
		}

		/**
		 * Discards the session, the file and any captured bytes.
		 */
		public int cancelRecording() {
			owner.logger.debug("Recorder :: cancelRecording");
			return release();
		}

		/**
		 * Non-null only after a successful stopRecording and until the next release or start.
		 */
		public byte[] getAudio() {
			return audioData;
		}

		public void handlePermissionsResult(String permissions[], int grantResults[], JSONObject beepConfig) {
			owner.logger.debug("AudioRecorder : handlePermissionsResult() : begin");
			// Only the first permission and its result are examined; empty or null arrays count as a
			// refusal.
			if(permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
				String permission = permissions[0];
				int grantResult = grantResults[0];
				// On a grant, recording is retried with the original beep configuration.
				if(permission != null && permission.equalsIgnoreCase("android.permission.RECORD_AUDIO") && grantResult == PackageManager.PERMISSION_GRANTED) {
					owner.logger.error("AudioRecorder : handlePermissionsResult() : User granted RECORD_AUDIO permission");
					startRecording(beepConfig);
				} else {
					owner.logger.error("AudioRecorder : handlePermissionsResult() : User denied RECORD_AUDIO permission.");
					if(owner.callback != null)
						owner.callback.errorInRecording("NO_RECORD_AUDIO_PERMISSION_GRANTED");
				}
			} else if(owner.callback != null) {
				owner.callback.errorInRecording("NO_RECORD_AUDIO_PERMISSION_GRANTED");
			}
			owner.logger.debug("AudioRecorder : handlePermissionsResult() : end");
		}

		/**
		 * Returns 0 even when stop or release of the media fails, because stopAndReleaseMedia
		 * catches those failures itself.
		 */
		public int release() {
			owner.logger.debug("Recorder :: release : start");
			int status;
			try {
				stopAndReleaseMedia();
				deleteAudioFile();
				audioData = null;
				status = 0;
			}
			catch(Exception exception) {
				status = -1;
				owner.logger.error(exception);
			}
			owner.logger.debug("Recorder :: release : end : status=%d", status);
			return status;
		}

		public boolean shouldAskPermission(String permissions[]) {
			boolean shouldAsk = false;
			// Below Android M permissions are granted at install time, so no request is made; a
			// missing context or an empty list also yields false.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Context context = Application.getContext();
				if(context != null && permissions != null && permissions.length > 0) {
					for(int i = 0; i < permissions.length; i++) {
						int permissionStatus = context.checkSelfPermission(permissions[i]);
						// Any missing permission triggers a request.
						if(permissionStatus == PackageManager.PERMISSION_GRANTED)
							continue;
						shouldAsk = true;
						break;
					}

				}
			}
			return shouldAsk;
		}

		public int startRecording(final JSONObject beepConfig) {
			// Stays -1 if recording setup throws; a permission request that is issued returns 0
			// even though recording has not started yet.
			int status = -1;
			owner.logger.debug("Recorder :: startRecording : start :: beepConfig : %s", beepConfig);
			String permissions[] = {
				"android.permission.RECORD_AUDIO"
			};
			if(!shouldAskPermission(permissions)) {
				try {
					owner.logger.debug("Recorder :: startRecording : matching lock.");
					// Clears any earlier session, file and captured bytes before a new one begins.
					release();
					// The start beep plays before the microphone opens; playBeep catches its own
					// exceptions, so a bad beep setting doesn't stop the recording.
					TonePlayer.playBeep(beepConfig, owner.logger);
					// Files go into an audio folder under the user base path, named with the cueme
					// prefix and the encoding's extension.
					String audioDirPath = PathUtils.getUserBasePath() + File.separator + "audio";
					FileUtils.createDirectory(audioDirPath, false);
					File file = new File(audioDirPath);
					audioFile = File.createTempFile("cueme", "." + owner.encoding.getExtention(), file);
					// A further cleanup if the process ends before deleteAudioFile runs.
					audioFile.deleteOnExit();
					owner.logger.debug("Recorder :: Audio File : %s", audioFile.getAbsolutePath());
					owner.logger.debug("Recorder :: startRecording : preparing ");
					mediaRecorder = new MediaRecorder();
					// The setters must run in the order source, format, encoder, output, prepare,
					// start, or MediaRecorder throws IllegalStateException.
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mediaRecorder.setOutputFormat(owner.encoding.getOutputFormat());
					mediaRecorder.setAudioEncoder(owner.encoding.getEncodingFormat());
					mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
					mediaRecorder.prepare();
					mediaRecorder.start();
					owner.logger.debug("Recorder :: startRecording : Recording is now started %d ", owner.encoding.getOutputFormat());
					if(owner.callback != null)
						owner.callback.recordStarted();
					status = 0;
				}
				catch(Exception exception) {
					owner.logger.error(exception);
					// On failure the partial session and its file are removed and the callback
					// gets the exception message.
					stopAndReleaseMedia();
					deleteAudioFile();
					if(owner.callback != null)
						owner.callback.errorInRecording(exception.getMessage());
				}
				owner.logger.debug("Recorder :: startRecording : end : status=%d", status);
			} else {
				owner.logger.error("Recorder : startRecording() : requires RECORD_AUDIO permissions : " + permissions);
				try {
					owner.logger.debug("AudioRecorder : requestRecordAudioPermission() : begin");
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						try {
							HashMap values = new HashMap();
							values.put("beepConfig", beepConfig);
							owner.logger.debug("AudioRecorder : requestRecordAudioPermission() :  runtime permission handler is available");
							// The beep configuration travels in the values map so the result
							// handler can start recording with the same settings.
							Application.requestPermissions(permissionRequestCode, new String[] {
								"android.permission.RECORD_AUDIO"
							}, values, new PermissionsResult(this), owner.logger);
						}
					catch(Error error)
					{
						// Wrapping the Error sends it to the catch below, which reports the
						// missing permission to the callback.
						throw new Exception(error);
					}
					owner.logger.debug("AudioRecorder : requestRecordAudioPermission() : end");
					status = 0;
				}
				catch(Exception exception)
				{
					owner.logger.error("Recorder : startRecording() : requesting permission failed : exception : %s", exception);
					owner.logger.error(exception);
					if(owner.callback != null)
						owner.callback.errorInRecording("NO_RECORD_AUDIO_PERMISSION_GRANTED");
				}
			}
			return status;
		}

		/**
		 * Audio is read only after the media is stopped, because the file is completed on stop.
		 */
		public int stopRecording(JSONObject beepConfig) {
			owner.logger.debug("Recorder :: stopRecording : start : beepConfig : %s", beepConfig);
			int status;
			try {
				stopAndReleaseMedia();
				TonePlayer.playBeep(beepConfig, owner.logger);
				// With no prior start, audioFile is null; the resulting exception is caught,
				// reported to the callback, and -1 is returned.
				owner.logger.debug("Recorder :: Reading Audio File : %s", audioFile.getAbsolutePath());
				// The read result may be null, which is why the length is logged only when data
				// exists.
				audioData = FileUtils.readFileData(audioFile, owner.logger);
				deleteAudioFile();
				if(audioData != null)
					owner.logger.debug("Recorder :: Audio Stream : %d", audioData.length);
				if(owner.callback != null)
					owner.callback.recordStopped();
				status = 0;
			}
			catch(Exception exception)
			{
				status = -1;
				owner.logger.error(exception);
				if(owner.callback != null)
					owner.callback.errorInRecording(exception.getMessage());
			}
			owner.logger.debug("Recorder :: stopRecording : end : status=%d", status);
			return status;
		}

		private AudioRecorder owner;
		private MediaRecorder mediaRecorder;
		private byte audioData[];
		private File audioFile;
		/**
		 * Passed as the request code to Application.requestPermissions; the result handler doesn't
		 * check it.
		 */
		private int permissionRequestCode;


		private Recorder(AudioRecorder owner) {
			super();
			this.owner = owner;
			// Each new Recorder starts with no media session, file or data.
			permissionRequestCode = 10001;
			mediaRecorder = null;
			audioData = null;
			audioFile = null;
		}

		/**
		 * Bridges the asynchronous permission result back to the Recorder that asked for it.
		 */
		private static final class PermissionsResult
			implements IRuntimePermissionsResult {

			@Override
			public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[], HashMap values) {
				// The key matches the one put into the values map when the request was made.
				JSONObject beepConfig = (JSONObject)values.get("beepConfig");
				recorder.handlePermissionsResult(permissions, grantResults, beepConfig);
			}

			private Recorder recorder;

			PermissionsResult(Recorder recorder) {
				super();
				this.recorder = recorder;
			}
		}
	}

}
