package com.cydara.cueme.platform.audio;

import com.cydara.cueme.platform.IResourceAvailableCallback;
import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.platform.util.EqualityUtils;
import com.cydara.mmi.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Single shared recorder guarded by a static lock token; the static state is shared by every
 * instance. A caller owns the recorder while it holds the Object returned by acquireLock, and
 * every recording call compares its argument against lockOwner.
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
	 * Set together with lockOwner and lockHolder by grantLock and cleared together by
	 * releaseLockState; used only for logging how long the lock was held.
	 */
	private static Date lockAcquiredAt = null;

	/**
	 * Callback of the current owner; asked to give up the lock when another instance calls
	 * acquireLock.
	 */
	private static IRecorderCallback lockHolder = null;

	/**
	 * Shared across instances and replaced on every startRecording, so getAudio returns whatever
	 * the last recording by any owner produced.
	 */
	private static AudioRecorder$Recorder recorder = null;

	// ********************************************************************************************************************************
	// Instance Fields
	// ********************************************************************************************************************************

	IRecorderCallback callback = null;

	AudioEncoding encoding = null;

	Logger logger = null;

	// ********************************************************************************************************************************
	// Constructor
	// ********************************************************************************************************************************

	public AudioRecorder(IRecorderCallback callback, AudioEncoding encoding, Logger logger) {
		this.callback = callback;
		this.encoding = encoding;
		this.logger = logger;
		// Throws NullPointerException here if logger is null, since it is dereferenced
		// immediately.
		this.logger.debug("AudioRecorder created.");
	}

	public AudioRecorder(IRecorderCallback callback, Logger logger) {
		// Uses a default AudioEncoding; setEncoding can replace it before the next startRecording.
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
		int status = -1;
		try {
			// Release Recorder Lock.
			logger.debug("AudioRecorder :: Lock was held from %s to %s", lockAcquiredAt, new Date());
			// Clearing lockOwner makes every outstanding token stale, so later calls with it throw
			// InvalidLockException.
			lockOwner = null;
			lockHolder = null;
			lockAcquiredAt = null;

			// Release Recoder.
			if (recorder != null) {
				// Deletes the recorded file and drops buffered audio, so getAudio after release
				// returns null.
				recorder.release();
			}

			// Returns 0 on success and -1 if releasing threw; the lock fields are already cleared
			// before the recorder is released, so a failure there still leaves the lock free.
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
		// A fresh Object each time, so a token from an earlier grant never matches the new owner.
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
		// Waiters registered for availability are told the recorder is taken and dropped; they
		// must register again to hear of the next release.
		return lockOwner;
	}

	// ********************************************************************************************************************************
	// Member Method(s)
	// ********************************************************************************************************************************

	/*
	 * Acquire
	 */
	public Object acquireLock() {
		synchronized (AudioRecorder.class) {
			// Returns null when the lock cannot be obtained; callers must check before using the
			// token.
			Object acquiredLock = null;

			if (lockOwner != null && lockHolder != null) {
				// Preemption: the current holder decides whether to yield. If it does, it is queued in
				// pendingCallbacks so releaseLock hands the lock back to it later.
				if (lockHolder.relinquishRecorderLock()) {
					logger.debug("relinquished the Lock, so assigning to new process.");
					IRecorderCallback tempCallback = lockHolder;
					releaseLockState();
					// Called after the state is cleared, so the old holder sees no valid lock when
					// notified.
					tempCallback.recorderLockRelinquished();
					pendingCallbacks.add(tempCallback);
				} else {
					logger.debug("Lock is not relinquished, so can't assign to new process.");
					return acquiredLock;
				}
			}

			if (lockOwner == null) {
				// Granted to this instance's callback; with a null callback the lock is still granted
				// but the holder cannot be asked to relinquish later.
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
		// Not synchronized; the token check and the recorder call can interleave with acquireLock
		// on another thread.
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
		// Returns null when no recording has been made or after release or cancel.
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

	public void registerNotifyCallback(IResourceAvailableCallback callback) {
		synchronized (AudioRecorder.class) {
			// Duplicates are ignored, so a callback is notified at most once per event.
			if (!notifyCallbacks.contains(callback))
				notifyCallbacks.add(callback);
		}
	}

	/**
	 * release
	 */
	public int releaseLock(Object recorderLock) throws InvalidLockException {
		logger.debug("AudioRecorder :: releaseLock : start");
		// The class monitor guards the lock state that all instances share, as acquireLock does,
		// from the owner check on.
		synchronized (AudioRecorder.class) {
			// Passing null when no lock is held also matches, assuming areEqual treats two nulls
			// as equal.
			if (EqualityUtils.areEqual(lockOwner, recorderLock)) {
				int status;
				status = releaseLockState();
				logger.debug("AudioRecorder :: Lock was held from %s to %s", lockAcquiredAt, new Date());
				if (pendingCallbacks != null && pendingCallbacks.size() > 0) {
					// FIFO hand-back: the oldest preempted holder gets a new token through
					// recorderLockReacquired, and availability waiters are then not told.
					IRecorderCallback tempCallback = (IRecorderCallback) pendingCallbacks.remove(0);
					tempCallback.recorderLockReacquired(grantLock(tempCallback));
				} else if (notifyCallbacks != null && notifyCallbacks.size() > 0) {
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
			// The byte argument only selects the package-visible constructor.
			recorder = new AudioRecorder$Recorder(this, (byte) 0);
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

}
